/*
 * Lists downloaded .ts files as tappable text rows and lets the user pick another folder. onResume
 * rebuilds the list through showFiles, which reads either the picked document tree through
 * DocumentsContract queries or the default folder on disk. Each row carries its own click listener
 * that opens its file. Picking a folder runs chooseFolder; onActivityResult then keeps the
 * permission, stores the tree URI in the preferences DownloadStorage reads, and calls showFiles
 * again.
 */
package ru.ralbenix.rutube.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.auth.DownloadStorage
import app.ui.CallbackClickListener
import app.ui.OpenVideoFileClickListener
import app.ui.ThemedActivity
import ru.ralbenix.rutube.R
import java.io.File
import java.util.Locale

/**
 * The downloaded .ts files of the download folder (DownloadStorage): the chosen document tree when
 * there is one, otherwise the default folder. A tap hands the file to a viewing app; the folder can
 * be changed through the system's folder picker.
 */
class DownloadsActivity : ThemedActivity() {
    /**
     * Bound in onCreate and used by showFiles, so showFiles must not run before onCreate has set
     * them.
     */
    lateinit var folderText: TextView
    lateinit var items: LinearLayout
    lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)
        folderText = findViewById(R.id.downloads_folder)
        items = findViewById(R.id.downloads_items)
        status = findViewById(R.id.downloads_status)
        val choose = findViewById<View>(R.id.downloads_choose)
        // The system folder picker exists from Android 5.0 on.
        if (Build.VERSION.SDK_INT >= 21) {
            choose.setOnClickListener(CallbackClickListener { chooseFolder() })
        } else {
            choose.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Read again on every return, so a download finished meanwhile shows up.
        showFiles()
    }

    /**
     * Clears and refills items on each call, so repeated calls never duplicate rows; the status
     * view shows only when no row was added.
     */
    fun showFiles() {
        folderText.text = getString(R.string.downloads_folder, DownloadStorage.getFolderName(this))
        items.removeAllViews()
        val tree = DownloadStorage.getTreeUri(this)
        var count = 0
        // The tree is used only from API 21, the level these DocumentsContract tree calls need.
        // Below it the default folder is listed even when a tree is stored.
        if (tree != null && Build.VERSION.SDK_INT >= 21) {
            for ((name, uri) in listTree(tree)) {
                addItem(name, CallbackClickListener { openUri(uri) })
                count++
            }
        } else {
            // Newest first. A folder that is missing or unreadable lists nothing.
            val files = DownloadStorage.defaultFolder().listFiles().orEmpty()
                .filter { it.isFile && it.name.endsWith(".ts") }
                .sortedByDescending { it.lastModified() }
            for (file in files) {
                // Default-folder rows add the size on a second line; tree rows show the name
                // alone, since only the id and name columns are queried.
                addItem(file.name + "\n" + sizeLabel(file), OpenVideoFileClickListener(this, file))
                count++
            }
        }
        Log.d("RuTube/Downloads", "Скачанных файлов: $count")
        status.visibility = if (count == 0) View.VISIBLE else View.GONE
    }

    /**
     * Display names and document URIs of the tree's .ts files, in the provider's order.
     */
    private fun listTree(tree: Uri): List<Pair<String, Uri>> {
        val found = ArrayList<Pair<String, Uri>>()
        // Addresses the direct children of the tree's root document, so files in subfolders are
        // not listed.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val columns = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        try {
            contentResolver.query(children, columns, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Column indexes follow the columns array: 0 is the document id, 1 the display
                    // name. Rows without a name are skipped.
                    val name = cursor.getString(1) ?: continue
                    if (!name.endsWith(".ts")) continue
                    found.add(name to DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)))
                }
            }
        } catch (e: Exception) {
            // A folder whose access was withdrawn lists nothing.
            Log.w("RuTube/Downloads", "Папка не читается: ${e.message}")
        }
        return found
    }

    private fun addItem(text: String, listener: View.OnClickListener) {
        items.addView(TextView(this).apply {
            this.text = text
            textSize = 15f
            setTextColor(resources.getColor(R.color.ink))
            // 12 dp above and below; on a density of 2.0 that is 24 px.
            setPadding(0, dpToPx(12), 0, dpToPx(12))
            isClickable = true
            isFocusable = true
            setBackgroundResource(R.drawable.focus_frame)
            setOnClickListener(listener)
        })
    }

    /**
     * For example, 5 767 168 bytes read "5.5 МБ".
     */
    private fun sizeLabel(file: File): String =
        String.format(Locale.US, "%.1f МБ", file.length() / (1024.0 * 1024.0))

    /**
     * Tries the exact MPEG-TS type first, then any video type.
     */
    private fun openUri(uri: Uri) {
        if (tryOpenFile(uri, "video/mp2t") || tryOpenFile(uri, "video/*")) return
        Toast.makeText(this, R.string.downloads_no_app, Toast.LENGTH_LONG).show()
    }

    /**
     * Hands the uri to a viewing app with read access granted; false when no app takes the type.
     */
    fun tryOpenFile(uri: Uri, type: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Only ActivityNotFoundException counts as refusal; any other exception from startActivity
        // propagates to the caller.
        return try {
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    private fun chooseFolder() {
        try {
            // The answer arrives in onActivityResult under the PICK_FOLDER request code.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER)
        } catch (e: ActivityNotFoundException) {
            Log.w("RuTube/Downloads", "Выбор папки недоступен")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val tree = data?.data
        // A cancelled picker, another request code or a result without a URI leaves the stored
        // folder unchanged.
        if (requestCode != PICK_FOLDER || resultCode != RESULT_OK || tree == null) return
        // Access to the folder is kept across restarts, for DownloadService as well.
        contentResolver.takePersistableUriPermission(tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The place DownloadStorage.getTreeUri reads.
        applicationContext.getSharedPreferences("rutube_downloads", Context.MODE_PRIVATE)
            .edit().putString("tree", tree.toString()).apply()
        Log.d("RuTube/Downloads", "Папка загрузок: $tree")
        showFiles()
    }

    /**
     * Truncates toward zero: 5 dp on a density of 1.5 gives 7 px.
     */
    fun dpToPx(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Any value works as long as onActivityResult compares against the same one.
        private const val PICK_FOLDER = 7
    }
}
