/*
 * Shows a list made of one header row followed by one row per entry in Storage.allDocuments, and
 * opens the tapped document in the WebView activity. onCreateView builds the adapter and the
 * RecyclerView, and onStart rebuilds the rows so changes to the document list show when the
 * fragment becomes visible again. A tap is resolved back to a document by its key before anything
 * is launched.
 */
package rennotix.android.pmz

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LibraryFragment : Fragment() {

    var libraryAdapter: LibraryRecyclerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_library, container, false)
        ((activity as AppCompatActivity?)?.supportActionBar)?.setDisplayHomeAsUpEnabled(false)
        activity?.title = "Библиотека"
        // The lambda sends each tapped row to onListItemClick, which ignores header rows.
        libraryAdapter = LibraryRecyclerAdapter {onListItemClick(it)}
        libraryAdapter?.setData(buildRows())
        val recyclerView = view.findViewById<RecyclerView>(R.id.library_table)
        recyclerView?.layoutManager = LinearLayoutManager(recyclerView?.context)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.adapter = libraryAdapter
        return view
    }

    override fun onStart() {
        super.onStart()
        libraryAdapter?.apply {
            // setData only replaces the backing list, so this notify call is what makes the
            // RecyclerView redraw.
            setData(buildRows())
            notifyDataSetChanged()
        }
    }

    private fun buildRows(): List<LibraryDataModel> {
        val rows = mutableListOf<LibraryDataModel>()
        rows.add(LibraryDataModel.LibraryHeader("Документы, на которых, в основном, построены вопросы в тестировании в Ростехнадзоре"))
        Storage.allDocuments.forEach {
            rows.add(LibraryDataModel.LibraryItem(it.title, it.key))
        }
        return rows
    }

    /**
     * Looks the key up again in Storage.allDocuments; if no document matches, nothing is launched.
     */
    private fun onListItemClick(dataClass: LibraryDataModel) {
        (dataClass as? LibraryDataModel.LibraryItem)?.let { item ->
            val document = Storage.allDocuments.find { it.key == item.key }
            document?.let {
                val intent = Intent(activity, WebView::class.java)
                intent.putExtra("documentName", it.key)
                intent.putExtra("activeElement", "0")
                startActivity(intent)
            }
        }

    }
}
