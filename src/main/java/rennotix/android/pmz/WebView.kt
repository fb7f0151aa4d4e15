/*
 * Shows a stored document as HTML in an Android WebView, with an adjustable font size and in-page
 * text search. onCreate builds the page from the document's title and content plus a stylesheet
 * picked by the night-mode string. On each page load it injects a search script, marks the active
 * element and applies the font size. Search and next/previous steps go through evaluateJavascript
 * to window.PMZ_SEARCH, whose returned count or [index, total] array feeds currentMatchIndex,
 * totalMatches and the counter text. These fields and the WebView's own state are saved and read
 * back across recreation.
 */
package rennotix.android.pmz

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import org.json.JSONArray
import org.json.JSONObject

class WebView : AppCompatActivity() {
    /**
     * Bundle keys under which onSaveInstanceState stores the search and active-element fields for
     * onCreate to read back.
     */
    private companion object {
        const val STATE_ACTIVE_ELEMENT = "state_active_element"
        const val STATE_CURRENT_MATCH_INDEX = "state_current_match_index"
        const val STATE_SEARCH_QUERY = "state_search_query"
        const val STATE_TOTAL_MATCHES = "state_total_matches"
    }
    /**
     * Id of the page element that gets the is-active class and is scrolled into view; the value
     * "0" skips the scrolling.
     */
    var activeElement: String? = null
    /**
     * Root font size in px passed to the page's fontSizeChanged; onCreate replaces the 14 with the
     * stored document size.
     */
    var fontSize = 14
    /**
     * Zero-based index of the current match as reported by the page script; the counter shows it
     * plus one.
     */
    private var currentMatchIndex = 0
    private var totalMatches = 0
    private var searchQuery: String? = null

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Clearing the light-status-bar flag makes the status bar icons draw light, matching the
        // white tint given to the search icon.
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        menuInflater.inflate(R.menu.menu_webview, menu)
        menu?.findItem(R.id.search)?.icon?.setTint(resources.getColor(android.R.color.white))
        return true
    }

    /**
     * Returns true for every item, whether it was handled or not.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()

            }
            R.id.font_minus -> {
                // A decrease happens only above 2, so the size never drops below 1; from an even
                // size such as 14 it steps down 12, 10 and so on to 2. Each change is applied to
                // the page first and then persisted.
                if (fontSize > 2) {
                    fontSize -= 2
                    changeFontSize()
                    Storage.setDocumentFontSize(this, fontSize)
                }
            }
            R.id.font_plus -> {
                fontSize += 2
                changeFontSize()
                Storage.setDocumentFontSize(this, fontSize)
            }
            R.id.search -> {
                // Reveals the hidden search bar, then expands the SearchView and gives it focus.
                val searchView = findViewById<SearchView>(R.id.searchView)
                findViewById<View>(R.id.searchContainer).visibility = View.VISIBLE
                searchView.isIconified = false
                searchView.requestFocus()
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceOrientationManager.apply(this)
        // The layout must be set before setupSearchView, which looks up the search views.
        setContentView(R.layout.activity_web_view)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = ""

        setupSearchView()

        fontSize = Storage.getDocumentFontSize(this)
        activeElement = savedInstanceState?.getString(STATE_ACTIVE_ELEMENT)
        searchQuery = savedInstanceState?.getString(STATE_SEARCH_QUERY)
        // Without a saved bundle, both counters start at 0.
        currentMatchIndex = savedInstanceState?.getInt(STATE_CURRENT_MATCH_INDEX, 0) ?: 0
        totalMatches = savedInstanceState?.getInt(STATE_TOTAL_MATCHES, 0) ?: 0

        val webView = findViewById<android.webkit.WebView>(R.id.webView)
        // On recreation, the WebView restores its own saved state instead of loading content
        // again, and the counter is redrawn from the restored fields. The settings and the page
        // client below are set again, since the saved state holds neither.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            updateSearchCounter()
        }

        // Missing extras or an unknown document key end onCreate here, leaving the WebView without
        // the settings, content and page client set below.
        val documentKey = intent.getStringExtra("documentName") ?: return
        val element = intent.getStringExtra("activeElement") ?: return
        val file = Storage.allDocuments.firstOrNull { it.key == documentKey } ?: return

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The mode string picks both the WebView background colour and the stylesheet, so the page
        // and the view behind it match.
        if (resources.getString(R.string.mode) == "Night") {
            webView.setBackgroundColor(Color.parseColor("#121212"))
        } else {
            webView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
        // The intent extra replaces any activeElement read from the saved bundle.
        activeElement = element
        val html = Storage.getDocumentContent(this, file) ?: ""
        // The document title is placed as a heading ahead of the stored HTML, which falls back to
        // empty if no content is returned.
        val title = "<h1>" + file.title + "</h1>"
        val style = if (resources.getString(R.string.mode) == "Night") "style_dark.css" else "style.css"

        // The inline fontSizeChanged function is what changeFontSize and onPageFinished call to
        // set the root font size, e.g. 16 becomes font-size 16px.
        val content = """
                        <link rel="stylesheet" type="text/css" href="$style"/>
                        <script>
function fontSizeChanged(size) {
    var pixelSize = size + "px";
    document.documentElement.style.setProperty("font-size", pixelSize);
}
</script>
                        <body>$title$html</body>
                    """.trimIndent()
        // The base URL makes the relative stylesheet href resolve inside the app's assets
        // documents folder; content loads only on first creation, since the restored state already
        // holds the page.
        if (savedInstanceState == null) webView.loadDataWithBaseURL("file:///android_asset/documents/", content, "text/html", "utf-8", null)
        webView.webViewClient = object : WebViewClient() {
            // Runs after each page load. It installs the search script first, so window.PMZ_SEARCH
            // exists for later calls; the script returns early if it is already installed. It then
            // marks the active element, applies the font size and scrolls to the element.
            // activeElement and fontSize are read when the page finishes, not when the client is
            // created.
            override fun onPageFinished(view: android.webkit.WebView, url: String) {
                webView.evaluateJavascript(SEARCH_JS, null)
                webView.loadUrl("javascript:document.getElementById('$activeElement').classList.add('is-active');")
                webView.evaluateJavascript("fontSizeChanged($fontSize)", null)
                if (activeElement != "0") {
                    webView.loadUrl("javascript:document.getElementById('$activeElement').scrollIntoView();")
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The fields go into the same bundle as the WebView state, and onCreate reads both from
        // it.
        outState.putString(STATE_ACTIVE_ELEMENT, activeElement)
        outState.putString(STATE_SEARCH_QUERY, searchQuery)
        outState.putInt(STATE_CURRENT_MATCH_INDEX, currentMatchIndex)
        outState.putInt(STATE_TOTAL_MATCHES, totalMatches)
        findViewById<android.webkit.WebView>(R.id.webView).saveState(outState)
        super.onSaveInstanceState(outState)
    }

    private fun setupSearchView() {
        val searchView = findViewById<SearchView>(R.id.searchView)
        val container = findViewById<View>(R.id.searchContainer)
        val prevBtn = findViewById<ImageButton>(R.id.prevButton)
        val nextBtn = findViewById<ImageButton>(R.id.nextButton)

        // The search bar starts hidden and appears only from the search menu item.
        container.visibility = View.GONE
        searchView.queryHint = "Поиск"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Search runs only on submit; an empty submission is ignored and leaves existing
            // highlights in place.
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (!query.isNullOrEmpty()) {
                    searchQuery = query
                    startSearch(query)
                }
                return true
            }

            // Every keystroke updates searchQuery, but only a cleared field acts: it removes the
            // marks and resets the counter to 0 of 0.
            override fun onQueryTextChange(newText: String?): Boolean {
                searchQuery = newText
                if (newText.isNullOrEmpty()) {
                    clearHighlights()
                    resetSearchState()
                    updateSearchCounter()
                }
                return true
            }
        })
        // Hides the bar and clears the text without submitting; returning false lets the
        // SearchView carry out its usual close handling.
        searchView.setOnCloseListener {
            container.visibility = View.GONE
            searchView.setQuery("", false)
            clearHighlights()
            resetSearchState()
            updateSearchCounter()
            false
        }

        // Navigation is skipped when the last search found nothing, so no script call is made.
        prevBtn.setOnClickListener {
            if (totalMatches > 0) {
                goPrev()
            }
        }

        nextBtn.setOnClickListener {
            if (totalMatches > 0) {
                goNext()
            }
        }
    }

    /**
     * Applies fontSize through the page's fontSizeChanged, then scrolls the active element back
     * into view because the text reflows; "0" means there is nothing to scroll to.
     */
    fun changeFontSize() {
        val webView = findViewById<android.webkit.WebView>(R.id.webView)
        webView.evaluateJavascript("fontSizeChanged($fontSize)", null)
        if (activeElement != "0") {
            webView.loadUrl("javascript:document.getElementById('$activeElement').scrollIntoView();")
        }
    }

    private fun startSearch(query: String) {
        val webView = findViewById<android.webkit.WebView>(R.id.webView)
        // JSONObject.quote turns the query into a quoted, escaped JavaScript string literal.
        // highlightAll wraps every case-insensitive literal match in a mark element, scrolls to
        // the first one and returns the count, which arrives as text: "3" gives 3 matches. If the
        // script is not installed, the expression yields undefined, which does not parse as a
        // number, so the count becomes 0. The index is reset to 0, as the script resets its own.
        webView.evaluateJavascript(
            "window.PMZ_SEARCH && window.PMZ_SEARCH.highlightAll(${JSONObject.quote(query)});"
        ) { result ->
            val count = result?.toIntOrNull() ?: 0
            totalMatches = count
            currentMatchIndex = 0
            updateSearchCounter()
        }
    }

    private fun goNext() {
        val webView = findViewById<android.webkit.WebView>(R.id.webView)
        // next wraps past the last match to the first and returns [index, total]: at index 4 of 5
        // it goes to [0,5]. Without the script, the fallback [0,0] is returned.
        webView.evaluateJavascript(
            "window.PMZ_SEARCH ? window.PMZ_SEARCH.next() : [0,0];"
        ) { updateFromJsArray(it) }
    }

    private fun goPrev() {
        val webView = findViewById<android.webkit.WebView>(R.id.webView)
        // prev wraps the other way: from index 0 of 5, the script computes ((-1 % 5) + 5) % 5 = 4
        // and returns [4,5].
        webView.evaluateJavascript(
            "window.PMZ_SEARCH ? window.PMZ_SEARCH.prev() : [0,0];"
        ) { updateFromJsArray(it) }
    }

    private fun updateFromJsArray(result: String?) {
        // Reads index and total from the JSON array text returned by the page, and treats a
        // missing result as [0,0]. A parse failure is swallowed, so the fields keep their old
        // values, and the counter is redrawn either way.
        runCatching {
            val arr = JSONArray(result ?: "[0,0]")
            currentMatchIndex = arr.optInt(0, 0)
            totalMatches = arr.optInt(1, 0)
        }
        updateSearchCounter()
    }

    private fun clearHighlights() {
        val webView = findViewById<android.webkit.WebView>(R.id.webView)
        // The page script unwraps each mark, putting its text back in place and merging the split
        // text nodes, then resets its own index to 0; callers reset the native fields separately.
        webView.evaluateJavascript(
            "window.PMZ_SEARCH && window.PMZ_SEARCH.clearHighlights();", null
        )
    }

    private fun updateSearchCounter() {
        val container = findViewById<View>(R.id.searchContainer)
        val counterView = container.findViewById<TextView>(R.id.counterTextView)

        // currentMatchIndex is zero-based, so index 2 with 7 matches shows "3 из 7"; with no
        // matches the counter shows "0 из 0".
        if (totalMatches > 0) {
            counterView.text = "${currentMatchIndex + 1} из $totalMatches"
        } else {
            counterView.text = "0 из 0"
        }
    }

    /**
     * Resets only the native counters; the page resets its own index in its clearHighlights.
     */
    private fun resetSearchState() {
        currentMatchIndex = 0
        totalMatches = 0
    }

    // Injected into the loaded page to highlight and step through search matches.
    private val SEARCH_JS = """
(function () {
  if (window.PMZ_SEARCH) return;

  var H_CLASS = 'pmz-highlight';
  var currentIndex = 0;

  function escapeRegExp(s) {
    return s.replace(/[.*+?^${'$'}{}()|[\]\\]/g, '\\${'$'}&');
  }

  function isSkippable(el) {
    if (!el) return true;
    var tag = el.tagName;
    return tag === 'SCRIPT' || tag === 'STYLE' || tag === 'NOSCRIPT';
  }

  function clearHighlights() {
    var list = document.querySelectorAll('mark.' + H_CLASS);
    list.forEach(function (mark) {
      var parent = mark.parentNode;
      while (mark.firstChild) parent.insertBefore(mark.firstChild, mark);
      parent.removeChild(mark);
      parent.normalize();
    });
    currentIndex = 0;
    return 0;
  }

  function highlightAll(query) {
    clearHighlights();
    if (!query || !query.trim()) return 0;

    var re = new RegExp(escapeRegExp(query), 'gi');
    var walker = document.createTreeWalker(
      document.body,
      NodeFilter.SHOW_TEXT,
      {
        acceptNode: function (node) {
          if (!node.nodeValue || !node.nodeValue.trim()) return NodeFilter.FILTER_REJECT;
          if (isSkippable(node.parentElement)) return NodeFilter.FILTER_REJECT;
          return NodeFilter.FILTER_ACCEPT;
        }
      }
    );

    var ranges = [];
    while (walker.nextNode()) {
      var node = walker.currentNode;
      var text = node.nodeValue;
      var m;
      re.lastIndex = 0;
      while ((m = re.exec(text)) !== null) {
        var r = document.createRange();
        r.setStart(node, m.index);
        r.setEnd(node, m.index + m[0].length);
        ranges.push(r);
      }
    }

    for (var i = 0; i < ranges.length; i++) {
      var r = ranges[i];
      var mark = document.createElement('mark');
      mark.className = H_CLASS;
      r.surroundContents(mark);
      if (i === 0) {
        try { mark.scrollIntoView({ behavior: 'smooth', block: 'start' }); } catch (e) {}
      }
    }

    currentIndex = ranges.length > 0 ? 0 : 0;
    return ranges.length;
  }

  function scrollToIndex(i) {
    var matches = document.querySelectorAll('mark.' + H_CLASS);
    if (!matches.length) return [0, 0];
    var total = matches.length;
    currentIndex = ((i % total) + total) % total;
    try { matches[currentIndex].scrollIntoView({ behavior: 'smooth', block: 'start' }); } catch (e) {}
    return [currentIndex, total];
  }

  if (!document.getElementById('pmz-highlight-style')) {
    var st = document.createElement('style');
    st.id = 'pmz-highlight-style';
    st.textContent = 'mark.' + H_CLASS + ' { background: #087AA9; color: #fff; padding: 0; }';
    document.head.appendChild(st);
  }

  window.PMZ_SEARCH = {
    highlightAll: highlightAll,
    clearHighlights: clearHighlights,
    next: function () { return scrollToIndex(currentIndex + 1); },
    prev: function () { return scrollToIndex(currentIndex - 1); },
    state: function () {
      var total = document.querySelectorAll('mark.' + H_CLASS).length;
      return [total ? currentIndex : 0, total];
    }
  };
})();
""".trimIndent()
}
