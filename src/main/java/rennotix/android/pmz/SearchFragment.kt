/*
 * Drives a search screen: text typed into the input is pushed to SearchViewModel as the query, and
 * the view model's query, results, category list and chip selection are collected while the view
 * is STARTED to update the input, the result list and a row of category chip buttons. An optional
 * "categoryKey" argument limits the search to one category; it hides the chip row and shows an up
 * button that pops the back stack. The scope is handed to the view model in onViewCreated and
 * reset to null in onDestroyView. Categories are reloaded on every resume and on any change in the
 * "section_prefs" preferences, and tapping a question opens OneQuestionActivity.
 */
package rennotix.android.pmz

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.Serializable
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import rennotix.android.pmz.search.SearchAdapter

class SearchFragment : Fragment() {

    /**
     * Obtained through viewModels(), so the instance belongs to this fragment and outlives view
     * recreation.
     */
    internal val vm: SearchViewModel by viewModels()
    private lateinit var prefs: SharedPreferences
    private var lastPrefHash = 0
    /**
     * Each read calls requireContext(), so it throws if the fragment is not attached to a context.
     */
    private val ctx: Context get() = requireContext()
    var adapter: SearchAdapter? = null

    /** Ключ категории, по которой ограничен поиск (null = полный поиск). */
    var scopedCategoryKey: String? = null
        private set
    /**
     * Resolved from Storage.categories; an unknown key leaves this null while the view model is
     * still scoped by the raw key.
     */
    private var scopedCategory: Category? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Parse scoped category from arguments
        scopedCategoryKey = arguments?.getString("categoryKey")
        scopedCategory = scopedCategoryKey?.let { key ->
            Storage.categories.firstOrNull { it.key == key }
        }
        // Set before the collectors below start, so the first results already reflect the scope.
        vm.setScopedCategory(scopedCategoryKey)

        // Show back button in ActionBar only when scoped
        val activity = activity as AppCompatActivity?
        activity?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(scopedCategoryKey != null)
            if (scopedCategoryKey != null) {
                setHomeAsUpIndicator(R.drawable.ic_android_arrow_back)
            }
        }
        // Needed so onOptionsItemSelected receives the home button press in scoped mode.
        setHasOptionsMenu(scopedCategoryKey != null)
        getActivity()?.setTitle("Поиск")

        prefs = ctx.getSharedPreferences("section_prefs", Context.MODE_PRIVATE)
        lastPrefHash = prefs.all.hashCode()
        // Registered here and unregistered in onDestroyView, which pairs the listener with the
        // view's lifetime.
        prefs.registerOnSharedPreferenceChangeListener(prefListener)
        val editText = view.findViewById<EditText>(R.id.searchInput)
        val clearButton = view.findViewById<ImageView>(R.id.searchClearButton)
        val horizontalScrollView = view.findViewById<HorizontalScrollView>(R.id.horizontalScrollView)

        if (scopedCategory != null) {
            // The hint and hidden chip row apply only when the key matched a stored category.
            editText.hint = "Поиск по ${scopedCategory?.title_prefix}"
            horizontalScrollView.visibility = View.GONE
        }

        // TextWatcher: update query in VM
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // This keeps the clear button and the view model in step with each edit, including
            // text set programmatically further down.
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString().orEmpty()
                clearButton.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
                vm.setQuery(query)
            }
        })

        // Posted so focus and the soft keyboard are requested after the view is attached to a
        // window.
        editText.post {
            editText.requestFocus()
            editText.requestFocusFromTouch()
            showKeyboard(editText)
        }

        // Returning true consumes the search and done actions; any other action is left to the
        // default handling.
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(v)
                editText.clearFocus()
                true
            } else false
        }

        // Keep the input field and clear button in sync with the query
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The comparison skips text already in the field, so typing does not reset the
                // cursor; setText here triggers afterTextChanged, which sends the same query back
                // to the view model.
                vm.query.collect { query ->
                    if (editText.text.toString() != query) {
                        editText.setText(query)
                        editText.setSelection(query.length)
                    }
                    clearButton.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
                }
            }
        }

        clearButton.setOnClickListener {
            vm.setQuery("")
            // Clearing the text fires afterTextChanged, so setQuery("") effectively runs twice
            // with the same value.
            editText.setText("")
            editText.clearFocus()
        }

        val searchView = view.findViewById<LinearLayout>(R.id.search_linear_layout)
        searchView.setOnClickListener { onSearchViewClicked(it) }

        // RecyclerView
        val table = view.findViewById<RecyclerView>(R.id.fragment_search_table)
        table.layoutManager = LinearLayoutManager(ctx)
        // Returning false lets the RecyclerView still scroll and deliver item clicks after the
        // keyboard is hidden.
        table.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                editText.clearFocus()
                hideKeyboard(editText)
            }
            false
        }

        // Clicks on items other than SearchQuestion are ignored.
        adapter = SearchAdapter { data ->
            if (data is SearchModel.SearchQuestion) {
                clickOnQuestion(data)
            }
        }
        table.adapter = adapter

        // Collect search results → adapter
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.results.collect { items ->
                    adapter?.submitList(items)
                }
            }
        }

        // Collect categories and selection → build chips
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A new pair is emitted when either the category list or the selection changes,
                // and each emission rebuilds the whole chip row.
                combine(vm.allCategories, vm.selected) { categories, selected -> categories to selected }
                    .collect { (categories, selected) ->
                        createHorizonalView(view, categories, selected)
                    }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            findNavController().popBackStack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Refresh categories
        vm.reloadCategories()
    }

    override fun onStart() {
        super.onStart()
        // Highlight the search tab in bottom nav when not scoped
        if (scopedCategoryKey == null) {
            // findViewById searches only this fragment's own view hierarchy for the bottom
            // navigation view.
            view?.findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.menu?.findItem(R.id.searchFragment)?.isChecked = true
        }
    }

    override fun onDestroyView() {
        // Unregister prefs listener
        if (::prefs.isInitialized) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefListener)
        }
        // Clear scoped category
        vm.setScopedCategory(null)
        super.onDestroyView()
    }

    /**
     * The changed key is ignored; any write to the preferences reloads the categories.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        vm.reloadCategories()
    }

    // ── Click handlers ──

    private fun clickOnQuestion(it: SearchModel.SearchQuestion) {
        val intent = Intent(ctx, OneQuestionActivity::class.java)
        // The cast throws ClassCastException if the question does not implement Serializable.
        intent.putExtra("QUESTION", it.question as Serializable)
        startActivity(intent)
    }

    // ── Keyboard ──

    private fun onSearchViewClicked(v: View?) {
        // Taps anywhere on the search row focus the input, put the cursor at the end of its text
        // and ask for the keyboard.
        val eText = v?.findViewById<EditText>(R.id.searchInput)
        eText?.requestFocus()
        eText?.setSelection(eText.text?.length ?: 0)
        eText?.let { showKeyboard(it) }
    }

    private fun hideKeyboard(targetView: View) {
        // context and the safe cast can give null, in which case nothing happens.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(targetView.windowToken, 0)
    }

    private fun showKeyboard(targetView: View) {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT)
    }

    // ── Categories (chips) ──

    fun createHorizonalView(view: View, categories: List<Category>, selected: Set<String>) {
        val horizontalScrollView = view.findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
        if (horizontalScrollView != null) {
            horizontalScrollView.isHorizontalScrollBarEnabled = false
            val dpValue = 55
            val scale = ctx.resources.displayMetrics.density
            // Height in pixels is 55 dp divided by 1.6; at density 2.0, (55 * 2 + 0.5) / 1.6 =
            // 69.06, giving 69 px high and 138 px wide chips.
            val btnHeight = ((dpValue * scale + 0.5f) / 1.6).toInt()
            val linearLayout = view.findViewById<LinearLayout>(R.id.linearLayoutView)
            val btnWidth = btnHeight * 2
            // One LayoutParams object is shared by every chip; the margins are raw pixels, not
            // scaled by density.
            val layoutParams = LinearLayout.LayoutParams(btnWidth, btnHeight)
            layoutParams.setMargins(8, 8, 16, 8)
            // Old chips are removed so each rebuild starts from an empty row.
            linearLayout.removeAllViews()
            for (category in categories) {
                val button = Button(ctx).apply {
                    text = category.title_prefix
                    textSize = 15f
                    isAllCaps = false
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    setLayoutParams(layoutParams)
                    // The tag carries the category key, which the click listener reads back.
                    tag = category.key
                    setIncludeFontPadding(false)
                    setPadding(0, 0, 0, 0)
                    if (category.key in selected) {
                        setRoundedBackground(this, ContextCompat.getColor(ctx, R.color.app_blue))
                        setTextColor(Color.WHITE)
                    } else {
                        setRoundedBackground(this, ContextCompat.getColor(ctx, R.color.section_row_item_bg))
                        setTextColor(ContextCompat.getColor(ctx, R.color.section_row_text))
                    }
                    // Toggles the selection and restyles the pressed chip at once from
                    // vm.selected.value; the combine collector may then rebuild the row from the
                    // new selection.
                    setOnClickListener {
                        val key = it.tag as String
                        vm.toggleCategory(key)
                        if (key in vm.selected.value) {
                            setRoundedBackground(this, ContextCompat.getColor(ctx, R.color.app_blue))
                            setTextColor(Color.WHITE)
                        } else {
                            setRoundedBackground(this, ContextCompat.getColor(ctx, R.color.section_row_item_bg))
                            setTextColor(ContextCompat.getColor(ctx, R.color.section_row_text))
                        }
                    }
                }
                linearLayout.addView(button)
            }
        }
    }

    // Applies a pill-shaped background once the view's size is known
    private fun setRoundedBackground(view: View, color: Int) {
        // The radius needs the laid-out height, so the drawable is built in the first layout
        // callback. For a 69 px tall chip, the corner radius is 34.5 px, which rounds the ends
        // fully.
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                view.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = (bottom - top) / 2f
                    setColor(color)
                }
                // The listener removes itself, so the background is computed only once per call.
                view.removeOnLayoutChangeListener(this)
            }
        })
    }
}
