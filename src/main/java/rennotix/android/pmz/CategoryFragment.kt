/*
 * Shows one category: a header with completion progress and a two-tab list, one tab listing test
 * modes and the other listing question ranges of 20. The category is found by its navigation
 * argument in onCreate and again in onCreateView, which builds the adapter, header and tabs;
 * onStart rebinds them through refreshUi each time the fragment starts. Row clicks go through
 * clickOnSectionRowItem or handleRangeItemClick. Each mode looks up a saved attempt in
 * TestStorageManager, then either shows a continue-or-restart bottom sheet or starts TestActivity
 * with extras for the mode, the category and, for ranges, the chunk index. The dialog field holds
 * the latest sheet and is dismissed when the view is destroyed.
 */
package rennotix.android.pmz

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar

import rennotix.android.pmz.db.QuestionStatsManager
import rennotix.android.pmz.db.TestStorageManager
import rennotix.android.pmz.testPage.TestActivity

private const val CATEGORY_KEY = ""

class CategoryFragment : Fragment() {

    private var categoryKey: String? = null
    /**
     * Set only when a key in Storage.categories matches; while it is null, most handlers below
     * return without doing anything.
     */
    var category: Category? = null
    /**
     * Created in onCreateView only when the category was found; the list code uses safe calls, so
     * with no adapter the list is simply not updated.
     */
    var sectionAdapter: SectionRecyclerAdapter? = null
    /**
     * The last snackbar from makeSnack, dismissed before a new one is made so at most one stays on
     * screen.
     */
    private var updateSnackbar: Snackbar? = null
    /**
     * The most recent bottom sheet. openBottomDialog dismisses the previous sheet before replacing
     * it, showLastTestDialog just overwrites the reference, and onDestroyView dismisses whichever
     * sheet is current.
     */
    var dialog: BottomSheetDialog? = null
    private val args: CategoryFragmentArgs by navArgs()

    /**
     * Selects which list the segment control shows; starts on MODES and is held only in this
     * fragment instance.
     */
    private enum class SegmentTab { MODES, QUESTIONS }
    private var currentTab: SegmentTab = SegmentTab.MODES

    /**
     * Both getters throw when the fragment is not attached, so use them only between attach and
     * detach.
     */
    private val ctx get() = requireContext()
    private val act get() = requireActivity()

    companion object {
        @JvmStatic
        fun newInstance(categoryKey: String) = CategoryFragment().apply {
            arguments = Bundle().apply {
                putString("", categoryKey)
            }
        }
    }

    /**
     * Dismisses the open sheet, if any, so it does not outlive the view it was built from, then
     * drops the reference.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Tints a mutated copy of the search icon white; mutate() keeps the tint off other users of
     * the same drawable.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_category, menu)
        val color = ContextCompat.getColor(requireContext(), android.R.color.white)
        menu.findItem(R.id.action_search)?.icon?.mutate()?.let { dr ->
            DrawableCompat.setTint(dr, color)
            menu.findItem(R.id.action_search).icon = dr
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up first tries to pop back to the section screen, then to the main screen. A plain
            // one-step pop happens only when neither is on the back stack.
            android.R.id.home -> {
                if (!findNavController().popBackStack(R.id.sectionFragment, false)
                    && !findNavController().popBackStack(R.id.mainFragment, false)
                ) {
                    findNavController().popBackStack()
                }
                return true
            }
            R.id.action_search -> {
                // Search needs the category key, so nothing opens when the category is missing,
                // but the item still counts as handled.
                category?.let { cat ->
                    findNavController().navigate(
                        R.id.action_categoryFragment_to_searchFragment,
                        Bundle().apply { putString("categoryKey", cat.key) }
                    )
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Selects the main tab in a bottom navigation view inside this fragment's view, if one exists.
     * refreshUi then rebinds the header and list on every start, including a return from
     * TestActivity.
     */
    override fun onStart() {
        super.onStart()
        view?.findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.selectedItemId = R.id.mainFragment
        refreshUi()
    }

    /**
     * getCategory keeps the current value when no key matches, so a failed lookup never clears a
     * category found earlier.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        categoryKey = args.categoryKey
        getCategory(args.categoryKey)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_category, container, false)

        // Puts a custom back arrow in the action bar; setHasOptionsMenu lets this fragment receive
        // the menu callbacks above.
        val actionBar = (activity as? AppCompatActivity)?.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_android_arrow_back)
        setHasOptionsMenu(true)

        getCategory(args.categoryKey)
        // Without a category the bare layout is returned: no adapter, header, tabs or list are
        // bound.
        val cat = category ?: return view

        // The adapter callback dispatches on item type. Row items go to mode handling, range items
        // also pass their action string, and other types such as the hint row are ignored.
        sectionAdapter = SectionRecyclerAdapter { dataClass, _, action ->
            when (dataClass) {
                is SectionDataModel.SectionRowItem -> clickOnSectionRowItem(dataClass)
                is SectionDataModel.SectionRangeItem -> handleRangeItemClick(dataClass, action)
                else -> {}
            }
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.fragment_category_table)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.hasFixedSize()
        recyclerView.adapter = sectionAdapter

        // The activity title shows the prefix, while the header shows the full title.
        activity?.title = cat.title_prefix

        bindStickyHeader(view, cat)   // sticky header
        bindSegmentControl(view)      // 2-tab control

        refreshListForCurrentTab(cat) // show current tab ("Режимы" by default)

        return view
    }

    // ---------------------- Sticky header ----------------------

    private fun bindStickyHeader(root: View, cat: Category) {
        // Does nothing when the layout has no sticky header.
        val header = root.findViewById<View>(R.id.stickyProgressHeader) ?: return

        // Progress calculation
        val completed = Storage.getCompletedQuestionIndexs(cat.key, ctx).toSet()
        // Counts only this category's questions whose id is in the completed set, so stored ids
        // that match no question here do not raise the count.
        val total = cat.questions.count { completed.contains(it.id) }
        val all = cat.questions.size
        // Integer division truncates: 7 of 30 gives 700 / 30 = 23, shown as "7/30" and "23%". An
        // empty category gives 0 instead of dividing by zero.
        val percent = if (all == 0) 0 else (total * 100 / all)

        // Title
        header.findViewById<TextView>(R.id.title)?.text = cat.title

        header.findViewById<LinearProgressIndicator>(R.id.headerProgressBar)
            ?.apply {
                setProgress(percent)
            }

        header.findViewById<TextView>(R.id.left_count_label)?.text = "$total/$all"
        header.findViewById<TextView>(R.id.right_percent_label)?.text = "$percent%"

        // The stroke background is mutated before it is recoloured, so other views sharing that
        // drawable keep their colour.
        val stroke = header.findViewById<View>(R.id.explanViewStroke)
        (stroke?.background as? GradientDrawable)?.let { gd ->
            gd.mutate()
            gd.setColor(ContextCompat.getColor(ctx, R.color.app_blue))
        }
    }

    // ---------------------- Segment control ----------------------

    private fun bindSegmentControl(root: View) {
        // Does nothing when there is no segment control; the two tab views inside it are then used
        // without null checks.
        val segment = root.findViewById<View>(R.id.stickySegmentControl) ?: return
        val tvModes = segment.findViewById<TextView>(R.id.segmentModes)
        val tvQuestions = segment.findViewById<TextView>(R.id.segmentQuestions)

        // Highlights the selected tab and makes the other transparent; it runs once for the
        // starting state and again after each switch.
        fun applyUi() {
            tvModes.setBackgroundResource(
                if (currentTab == SegmentTab.MODES) R.drawable.bg_segment_selected else android.R.color.transparent
            )
            tvQuestions.setBackgroundResource(
                if (currentTab == SegmentTab.QUESTIONS) R.drawable.bg_segment_selected else android.R.color.transparent
            )
        }
        applyUi()

        // Tapping the tab that is already selected does nothing; a switch updates the highlight
        // and rebuilds the list from the current category.
        tvModes.setOnClickListener {
            if (currentTab != SegmentTab.MODES) {
                currentTab = SegmentTab.MODES
                applyUi()
                category?.let { c -> refreshListForCurrentTab(c) }
            }
        }
        tvQuestions.setOnClickListener {
            if (currentTab != SegmentTab.QUESTIONS) {
                currentTab = SegmentTab.QUESTIONS
                applyUi()
                category?.let { c -> refreshListForCurrentTab(c) }
            }
        }
    }

    // ---------------------- Binding list per tab ----------------------

    private fun refreshUi() {
        // Rebinds the header, list and title. Does nothing before the category is found, and the
        // header is bound only while a view exists.
        val cat = category ?: return
        view?.let { bindStickyHeader(it, cat) }
        refreshListForCurrentTab(cat)
        activity?.title = cat.title_prefix
    }

    /**
     * Replaces the adapter's whole item list for the selected tab and signals a full data change.
     */
    private fun refreshListForCurrentTab(cat: Category) {
        val items: List<SectionDataModel> = when (currentTab) {
            SegmentTab.MODES -> getModesData(cat)     // modes listing (без чанков)
            SegmentTab.QUESTIONS -> getQuestionsData(cat)  // чанки по 20
        }
        sectionAdapter?.setData(items)
        sectionAdapter?.notifyDataSetChanged()
    }

    // ---------------------- Data builders ----------------------

    /** Вкладка «Режимы» (без чанков) */
    private fun getModesData(category: Category): List<SectionDataModel> {
        // Rows come in a fixed order: top mistakes if enough exist, study, exam, all questions,
        // marathon, ultra-marathon, blitz, review due if any, and favourites if any.
        val dataList = arrayListOf<SectionDataModel>()

        // Top-mistakes — только если набралось 20 вопросов с ошибками
        val tops = QuestionStatsManager.getInstance(ctx)
            .topMistakes(listOf(category.key), minWrongCount = 2, limit = 20)
        // The row appears only when topMistakes returns exactly its limit of 20; with 19 results
        // it is hidden.
        if (tops.size == 20) {
            dataList.add(
                SectionDataModel.SectionRowItem(
                    title = "Вопросы с ошибками",
                    type = SectionRowItemType.TOP_MISTAKES,
                    subTitle = "Топ-20 вопросов с наибольшим количеством ошибок в этом блоке",
                    imageName = "ic_top_mistakes_outline"
                )
            )
        }

        // Режим «Изучение» (кнопка запускает весь блок; UI выбора чанков показываем на второй вкладке)
        dataList.add(
            SectionDataModel.SectionRowItem(
                title = "Изучение",
                type = SectionRowItemType.STUDY,
                subTitle = "Все вопросы этой категории с заранее выбранными правильными ответами",
                imageName = "ic_learn"
            )
        )

        // Экзамен
        val defaults = getExamDefaults()
        // The exam subtitle is built from the config defaults, so the question count, time and
        // error limit shown follow the config.
        dataList.add(
            SectionDataModel.SectionRowItem(
                title = "Экзамен",
                type = SectionRowItemType.EXAM,
                subTitle = getExamSubtitle(defaults),
                imageName = "ic_exam"
            )
        )

        // Все вопросы с выбором начального вопроса
        dataList.add(
            SectionDataModel.SectionRowItem(
                title = "Все вопросы",
                type = SectionRowItemType.ALL_QUESTIONS,
                subTitle = "Все вопросы по порядку. Выбор начального вопроса",
                imageName = "ic_specialimage_0"
            )
        )

        dataList.add(
            SectionDataModel.SectionRowItem(
                title = "Марафон",
                type = SectionRowItemType.MARATHON,
                subTitle = "50 случайных вопросов в случайном порядке",
                imageName = "ic_specialimage_1"
            )
        )

        // Ультра-марафон
        dataList.add(
            SectionDataModel.SectionRowItem(
                title = "Ультрамарафон",
                type = SectionRowItemType.ULTRA_MARATHON,
                subTitle = "Все вопросы данной темы в случайном порядке",
                imageName = "ic_ultra_marathon"
            )
        )

        dataList.add(
            SectionDataModel.SectionRowItem(
                title = "Блиц",
                type = SectionRowItemType.BLITZ,
                subTitle = "50 случайных вопросов. На каждый вопрос — 10 секунд",
                imageName = "ic_blitz"
            )
        )

        // Повторение due
        val due = QuestionStatsManager.getInstance(ctx).reviewDueQuestions(category)
        // The review row appears only when some questions are due, and its subtitle shows how
        // many.
        if (due.isNotEmpty()) {
            dataList.add(
                SectionDataModel.SectionRowItem(
                    title = "Пора повторить",
                    type = SectionRowItemType.REVIEW_DUE,
                    subTitle = "Вопросов для повторения: ${due.size}",
                    imageName = "ic_start_again"
                )
            )
        }

        // Избранное — только если действительно есть вопросы из этой категории в избранном
        if (canOpenFavourites()) {
            dataList.add(
                SectionDataModel.SectionRowItem(
                    title = "Избранное",
                    type = SectionRowItemType.FAVOURITES,
                    subTitle = "Вопросы, которые вы добавили в избранное в этой категории",
                    imageName = "ic_fav"
                )
            )
        }

        return dataList
    }

    /** Вкладка «Вопросы» (диапазоны по 20 вопросов) */
    private fun getQuestionsData(category: Category): List<SectionDataModel> {
        // One hint row, then one range row per chunk.
        val dataList = arrayListOf<SectionDataModel>()

        // Because the hint comes first, range rows start at list position 1, while orderNumber
        // keeps the 0-based chunk index.
        dataList.add(SectionDataModel.SectionHint("Выберите диапазон и откройте его в тестовом режиме или в режиме изучения"))


        // Чанки по 20
        val tm = TestStorageManager(ctx, category.key)
        // Splits the questions into chunks of 20; the last chunk may be shorter.
        val chunks = category.questions.chunked(20)
        chunks.forEachIndexed { index, chunk ->
            val start = index * 20 + 1
            // Labels are 1-based and the last end is capped at the total. With 45 questions the
            // ranges are 1-20, 21-40 and 41-45.
            val end = minOf((index + 1) * 20, category.questions.size)
            val stateKey = tm.chunkTestKey(index)
            // A range is marked as having a saved test when a reconciled attempt exists under that
            // chunk's own key.
            val hasInProgress = tm.getReconciledTest(stateKey) != null
            val percent = Storage.getPercentInQuestions(chunk, category.key, ctx)
            dataList.add(
                SectionDataModel.SectionRangeItem(
                    title = "$start-$end",
                    orderNumber = index,
                    categoryKey = category.key,
                    progress = percent,
                    hasSavedTest = hasInProgress
                )
            )
        }

        return dataList
    }

    // ---------------------- Section item clicks ----------------------

    private fun clickOnSectionRowItem(dataClass: SectionDataModel) {
        // Only row items are handled, and only once the category is known.
        val cat = category ?: return
        if (dataClass !is SectionDataModel.SectionRowItem) return

        // «Все вопросы» открывает выбор начального вопроса и не идёт через handleTestEntry
        if (dataClass.type == SectionRowItemType.ALL_QUESTIONS) {
            // All questions saves under the TEST_CATEGORY state key. A saved attempt offers to
            // continue; otherwise the start-question picker opens.
            val stateKey = Storage.testStateToKey(TestState.TEST_CATEGORY)
            val tm = TestStorageManager(ctx, cat.key)
            val saved = tm.getReconciledTest(stateKey)
            if (saved != null) {
                val description = getTitleForAppTest(saved, true)
                showLastTestDialog(
                    title = "Продолжить тест?",
                    description = description,
                    testState = TestState.TEST_CATEGORY
                )
            } else {
                openBottomDialog(cat)
            }
            return
        }

        // A row whose type is null does nothing.
        dataClass.type?.let { type -> handleTestEntry(type, cat.key) }
    }

    private fun openBottomDialog(category: Category) {
        // Closes any earlier sheet first, so only one sheet stays referenced.
        dialog?.dismiss()
        dialog = null
        val sheet = BottomSheetDialog(ctx)
        dialog = sheet
        val view = layoutInflater.inflate(R.layout.bottom_sheet_picker, null)
        val numberPicker: NumberPicker = view.findViewById(R.id.spinner)

        // Picker values are 0-based indices with 1-based labels. For 3 questions the values are
        // 0..2, labelled 1 to 3, and the chosen value is sent as QUESTION_NUMBER.
        val list = category.questions.indices.map { "Вопрос ${it + 1}" }.toTypedArray()
        numberPicker.minValue = 0
        numberPicker.maxValue = list.lastIndex
        numberPicker.displayedValues = list

        view.findViewById<TextView>(R.id.textViewClose).setOnClickListener { sheet.dismiss() }
        // Starts a new run from the picked question without LAST_SAVED_TEST, then closes the
        // sheet.
        view.findViewById<Button>(R.id.idBtnChoice).setOnClickListener {
            val intent = Intent(ctx, TestActivity::class.java)
            intent.putExtra("CATEGORY_KEY", category.key)
            intent.putExtra("TEST_STATE", TestState.TEST_CATEGORY)
            intent.putExtra("QUESTION_NUMBER", numberPicker.value)
            startActivity(intent)
            sheet.dismiss()
        }

        sheet.setCanceledOnTouchOutside(true)
        sheet.setContentView(view)
        // Shown through BottomSheetHelper, so the styling is applied once the sheet is visible.
        BottomSheetHelper.show(sheet, ctx)
    }

    /**
     * Favourites are read from the "fav" preferences as a string set keyed by the category key.
     * Returns true when any stored id matches a question id in this category, and false when there
     * is no activity.
     */
    private fun canOpenFavourites(): Boolean {
        val prefs = activity?.application?.getSharedPreferences("fav", Context.MODE_PRIVATE)
            ?: return false
        val favoriteIds = prefs.getStringSet(category?.key, mutableSetOf()) ?: mutableSetOf()
        val questionIds = category?.questions?.map { it.id }?.toSet() ?: emptySet()
        return favoriteIds.any { questionIds.contains(it) }
    }

    /**
     * Links a mode to its saved-test key, the TestState passed to TestActivity, and the title of
     * the continue sheet.
     */
    data class TestRoute(
        val key: String,
        val state: TestState,
        val title: String
    )

    /**
     * Covers every mode row built above except STUDY and ALL_QUESTIONS, which take their own paths
     * before this map is read.
     */
    private val routes: Map<SectionRowItemType, TestRoute> = mapOf(
        SectionRowItemType.EXAM to TestRoute("exam", TestState.EXAM, "Продолжить экзамен?"),
        SectionRowItemType.TOP_MISTAKES to TestRoute("top_mistakes", TestState.TOP_MISTAKES, "Продолжить тест из топа ошибок?"),
        SectionRowItemType.REVIEW_DUE to TestRoute("review_due", TestState.REVIEW_DUE, "Продолжить тест на повторение?"),
        SectionRowItemType.BLITZ to TestRoute("blitz", TestState.BLITZ, "Продолжить блиц?"),
        SectionRowItemType.MARATHON to TestRoute("marathon", TestState.MARATHON, "Продолжить марафон?"),
        SectionRowItemType.ULTRA_MARATHON to TestRoute("ultra_marathon", TestState.ULTRA_MARATHON, "Продолжить ультрамарафон?"),
        SectionRowItemType.FAVOURITES to TestRoute("favourites", TestState.FAVOURITES, "Продолжить избранное?")
    )

    /**
     * Shows lastTag + 1, so a lastTag of 4 reads as question 5. The mode name comes from the
     * genitive label map, with a generic word when the state has no entry. Every caller here
     * passes true, so the tap hint is never added in this class.
     */
    fun getTitleForAppTest(appTest: AppTest, isSheetDialog: Boolean): String {
        val number = appTest.lastTag + 1
        val testStateStr = Storage.getStateLabelGenitive()[appTest.testState] ?: "теста"
        val baseMsg = if (appTest.workOnMistakes) {
            "В последний раз вы выполняли работу над ошибками после завершения $testStateStr и остановились на $number вопросе"
        } else {
            "В последний раз вы остановились на $number вопросе $testStateStr"
        }
        return if (!isSheetDialog) "$baseMsg, нажмите сюда, чтобы продолжить" else baseMsg
    }

    /**
     * Continue reopens the chunk with LAST_SAVED_TEST when a TEST_CHUNK index is given, and
     * otherwise relaunches the mode with LAST_SAVED_TEST. Start new reopens the picker for
     * TEST_CATEGORY, starts a fresh chunk for TEST_CHUNK, and otherwise starts a fresh run of the
     * mode.
     */
    fun showLastTestDialog(title: String, description: String, testState: TestState, chunkIndex: Int? = null) {
        val cat = category ?: return
        val sheet = BottomSheetDialog(ctx)
        dialog = sheet
        val view = layoutInflater.inflate(R.layout.bottom_sheet_dialog_last_test, null)
        view.findViewById<TextView>(R.id.titleTextView).text = title
        view.findViewById<TextView>(R.id.descriptionTextView).text = description
        view.findViewById<TextView>(R.id.textViewClose).setOnClickListener { sheet.dismiss() }

        view.findViewById<View>(R.id.idButtonContinue).setOnClickListener {
            if (testState == TestState.TEST_CHUNK && chunkIndex != null) {
                // Пользовательский диапазон — запускаем именно чанк, а не весь блок
                openRangeTest(cat, chunkIndex, continueSaved = true)
            } else {
                val intent = Intent(ctx, TestActivity::class.java)
                intent.putExtra("TEST_STATE", testState)
                intent.putExtra("LAST_SAVED_TEST", true)
                intent.putExtra("CATEGORY_KEY", cat.key)
                startActivity(intent)
            }
            sheet.dismiss()
        }
        view.findViewById<View>(R.id.idButtonStartNewTest).setOnClickListener {
            // This sheet is dismissed before the next step, so the sheet that openBottomDialog
            // dismisses through the field is already closed.
            sheet.dismiss()
            if (testState == TestState.TEST_CATEGORY) {
                openBottomDialog(cat)
            } else {
                if (testState == TestState.TEST_CHUNK && chunkIndex != null) {
                    // Новый тест — начинаем НОВЫЙ чанк
                    openRangeTest(cat, chunkIndex)
                } else {
                    launchTest(testState, cat.key)
                }
            }
        }
        sheet.setContentView(view)
        sheet.setCanceledOnTouchOutside(true)
        BottomSheetHelper.show(sheet, ctx)
    }

    // ---------------------- Exam defaults for row ----------------------

    private fun getExamDefaults(): TestConfigDefaults {
        // Each value falls back from the default block, to the top-level config, to a constant.
        // With no info at all the result is 24000 seconds, 20 questions and 2 errors.
        val info = Storage.getInfo(ctx)
        val cfg = info?.test_config
        val def = cfg?.default

        val time = def?.time_in_seconds
            ?: cfg?.time
            ?: 24000
        val amount = def?.questions_amount
            ?: cfg?.questions_amount
            ?: 20
        val maxErrors = def?.max_errors ?: 2   // если default нет в конфиге — берём 2

        return TestConfigDefaults(
            time_in_seconds = time,
            questions_amount = amount,
            max_errors = maxErrors
        )
    }


    private fun getExamSubtitle(defaults: TestConfigDefaults): String {
        // Counts whole minutes only: 24000 seconds gives 400. A null time, or one under 60
        // seconds, leaves out the time part.
        val minutes = (defaults.time_in_seconds ?: 0) / 60
        val timeSuffix = if (minutes > 0) ", $minutes минут" else ""
        return "${defaults.questions_amount} случайных вопросов$timeSuffix. Более ${defaults.max_errors} ошибок — экзамен не сдан"
    }

    // ---------------------- Entries ----------------------

    private fun handleTestEntry(type: SectionRowItemType, categoryKey: String) {
        // Специальный случай: режим «Изучение» (всегда запускает весь блок)
        if (type == SectionRowItemType.STUDY) {
            // Study needs the whole category, so nothing opens while it is missing.
            val cat = category ?: return
            launchStudyCategory(cat)
            return
        }

        // Все остальные типы – через общую мапу routes
        val route = routes[type] ?: return

        // Если это «Избранное» и в этой категории в нём ничего нет – просто подсказываем
        if (type == SectionRowItemType.FAVOURITES && !canOpenFavourites()) {
            makeSnack("Сначала добавьте хотя бы один вопрос в избранное")
            return
        }

        // Обычная логика продолжения/новой попытки
        val storage = TestStorageManager(ctx, categoryKey)
        // A reconciled saved attempt under the route key leads to the continue-or-restart sheet;
        // without one, the mode starts fresh.
        val saved = storage.getReconciledTest(route.key)
        if (saved != null) {
            val description = getTitleForAppTest(saved, true)
            showLastTestDialog(route.title, description, route.state)
        } else {
            launchTest(route.state, categoryKey)
        }
    }
    /**
     * PRE_ANSWERED with no chunk index opens the whole category in study form.
     */
    private fun launchStudyCategory(category: Category) {
        val intent = Intent(ctx, TestActivity::class.java)
        intent.putExtra("TEST_STATE", TestState.PRE_ANSWERED)
        intent.putExtra("CATEGORY_KEY", category.key)
        startActivity(intent)
    }
    /**
     * Range rows carry their 0-based chunk index in orderNumber, and that index is passed on.
     */
    private fun handleRangeItemClick(item: SectionDataModel.SectionRangeItem, action: String) {
        val cat = category ?: return
        // The "study" action opens the range pre-answered. Any other action runs it as a test.
        if (action == "study") {
            launchStudyRange(cat, item.orderNumber)
        } else {
            // По умолчанию запускаем режим теста
            launchTestRange(cat, item.orderNumber)
        }
    }

    /**
     * Works like handleTestEntry, but uses the chunk's own key and passes the index to the sheet,
     * so both of its buttons act on the same range.
     */
    private fun launchTestRange(cat: Category, chunkIndex: Int) {
        val tm = TestStorageManager(ctx, cat.key)
        val stateKey = tm.chunkTestKey(chunkIndex)
        val saved = tm.getReconciledTest(stateKey)
        if (saved != null) {
            val description = getTitleForAppTest(saved, true)
            showLastTestDialog(
                title = "Продолжить тест?",
                description = description,
                testState = TestState.TEST_CHUNK,
                chunkIndex = chunkIndex
            )
        } else {
            openRangeTest(cat, chunkIndex)
        }
    }

    /**
     * LAST_SAVED_TEST is added only when continuing; a fresh run leaves it out.
     */
    private fun openRangeTest(cat: Category, chunkIndex: Int, continueSaved: Boolean = false) {
        val intent = Intent(ctx, TestActivity::class.java)
        intent.putExtra("TEST_STATE", TestState.TEST_CHUNK)
        intent.putExtra("CATEGORY_KEY", cat.key)
        intent.putExtra("CHUNK_INDEX", chunkIndex)
        if (continueSaved) intent.putExtra("LAST_SAVED_TEST", true)
        startActivity(intent)
    }

    /**
     * Unlike openRangeTest, sends the PRE_ANSWERED state and passes the chunk as
     * PRE_ANSWERED_CHUNK_INDEX.
     */
    private fun launchStudyRange(cat: Category, chunkIndex: Int) {
        val intent = Intent(ctx, TestActivity::class.java)
        intent.putExtra("TEST_STATE", TestState.PRE_ANSWERED)
        intent.putExtra("CATEGORY_KEY", cat.key)
        intent.putExtra("PRE_ANSWERED_CHUNK_INDEX", chunkIndex)
        startActivity(intent)
    }

    /**
     * Starts the activity through the context rather than the fragment, unlike the other launchers
     * here.
     */
    private fun launchTest(testState: TestState, categoryKey: String) {
        val intent = Intent(ctx, TestActivity::class.java)
        intent.putExtra("TEST_STATE", testState)
        intent.putExtra("CATEGORY_KEY", categoryKey)
        ctx.startActivity(intent)
    }

    // ---------------------- Category loading & Snack ----------------------

    private fun getCategory(categoryKey: String) {
        // Assigns only when a key matches, so an unknown key leaves the current value as it is.
        Storage.categories.find { it.key == categoryKey }?.let { category = it }
    }

    private fun makeSnack(text: String) {
        // The previous snackbar is dismissed even when the fragment is detached and no new one
        // follows.
        updateSnackbar?.dismiss()
        if (!isAdded) return
        val root = act.findViewById<View>(android.R.id.content) ?: return
        // The snackbar is indefinite, so it stays until its close action or the next makeSnack
        // call. Its text may use up to 15 lines.
        val snackbar = Snackbar.make(root, text, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction("Закрыть") { snackbar.dismiss() }
        (snackbar.view.findViewById<View>(com.google.android.material.R.id.snackbar_text) as? TextView)?.maxLines =
            15
        updateSnackbar = snackbar
        snackbar.show()
    }
}
