/*
 * Runs the main screen: a list of question sections built from stored info, and a navigation
 * drawer of settings switches, reset actions, update checks, payment dialogs and links.
 * onCreateView loads categories, creates the SectionRecyclerAdapter with rows from buildRows, and
 * calls installDrawer, which wires every drawer item. Later refreshes (onStart, updateTable,
 * resetCheck, payment success, fragment results and the reset confirmations) rebuild rows through
 * buildRows and push them into that same adapter. Storage is the shared state: its categories,
 * needToReset flag, purchase status and settings decide what the list and the drawer show.
 * setAccess relabels the access-dependent drawer items and can be called off the main thread,
 * because it moves the menu change onto it.
 */
package rennotix.android.pmz

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import rennotix.android.pmz.payment.OnPaymentCompletedListener
import rennotix.android.pmz.payment.PaymentDialogFragment
import rennotix.android.pmz.visibility.SectionPreferenceManager
import rennotix.android.pmz.visibility.VisibilitySettingsActivity

/**
 * Implements OnPaymentCompletedListener so that payment dialogs given this fragment as listener
 * can report success back through onPaymentSuccess.
 */
class MainFragment : Fragment(), OnPaymentCompletedListener {
    /**
     * Stays null when no info exists at view creation. Every refresh goes through
     * sectionAdapter?.let, so in that case refreshes leave the screen unchanged.
     */
    var sectionAdapter: SectionRecyclerAdapter? = null
    internal var resetUpdates = false
    /**
     * True while the background update-check thread runs. That thread also writes it, clearing it
     * when the check ends.
     */
    private var checkOnlineUpdates = false
    /**
     * Assigned only in installDrawer. Reading it before onCreateView has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var toggle: ActionBarDrawerToggle
    /**
     * Holds the last snackbar made by makeSnack so the next message, or a finished update check,
     * can dismiss it. The snackbars are indefinite, so nothing else closes them.
     */
    private var updateSnackbar: Snackbar? = null

    /**
     * Calls requireContext on every read, so any use while the fragment is detached throws
     * IllegalStateException. The update-check thread avoids this by capturing the activity first.
     */
    internal val ctx: Context get() = requireContext()
    /**
     * Calls requireActivity on every read, with the same detached-fragment rule as ctx.
     */
    private val act: FragmentActivity get() = requireActivity()

    /**
     * Called only because onCreateView calls setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_main, menu)
    }

    /**
     * The home item, shown as the burger icon set in onCreateView, toggles the drawer. The edit
     * item opens VisibilitySettingsActivity. Handled items return true so the activity does not
     * process them again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The view is null after onDestroyView, so the lookup is null-safe and the home item then
        // does nothing.
        val drawerLayout = view?.findViewById<DrawerLayout>(R.id.drawerLayout)
        return when (item.itemId) {
            android.R.id.home -> {
                // isDrawerOpen on a null layout yields null, not false, hence the == true. A null
                // layout falls to the else branch, where openDrawer is skipped as well.
                if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true)
                    drawerLayout.closeDrawer(GravityCompat.START)
                else
                    drawerLayout?.openDrawer(GravityCompat.START)
                true
            }
            // Visibility changes made there appear on return, because onStart rebuilds the rows.
            R.id.action_edit -> {
                startActivity(Intent(act, VisibilitySettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Launched in viewLifecycleOwner's scope, so the refresh is cancelled if the view is
     * destroyed. viewLifecycleOwner throws if no view exists when this is called. updateTable
     * rebuilds rows, and buildRows reads the purchase state again, then setAccess relabels the
     * drawer.
     */
    override fun onPaymentSuccess() {

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            updateTable()
            setAccess()
        }

    }


    /**
     * Runs on every return to this screen, such as after the visibility, reset-progress or update
     * activities. A pending reset takes the full resetCheck path; otherwise the rows are rebuilt
     * from current info so progress and visibility changes show.
     */
    override fun onStart() {

        super.onStart()

        // needToReset is a nullable Boolean, so only an exact true starts a reset. Both false and
        // null take the plain refresh.
        if (Storage.needToReset == true) {
            resetCheck()
        } else {
            val info = Storage.getInfo(ctx)
            if (info != null) {
                sectionAdapter?.let { adapter ->
                    adapter.setData(buildRows(info))
                    adapter.notifyDataSetChanged()
                }
            }
        }

    }

    /**
     * Registers the listener on childFragmentManager, so only fragments shown through it, such as
     * the dialogs shown with childFragmentManager here, can trigger it. A result under
     * "requestKey" with updateNeeded true rebuilds the rows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With this fragment as lifecycle owner, results are delivered only while it is at least
        // STARTED; a result set earlier waits until then.
        childFragmentManager.setFragmentResultListener("requestKey", this) { key, bundle ->
            when (key) {
                "requestKey" -> if (bundle.getBoolean("updateNeeded")) {
                    updateTable()
                }
            }
        }
    }

    /**
     * The rebuild is posted to the UI thread because notifyDataSetChanged must run there, and
     * callers include coroutines and dialog callbacks. A null info or adapter leaves the list as
     * it was.
     */
    private fun updateTable() {
        // Writes to standard output.
        println("updateTable")
        act.runOnUiThread {
            val info = Storage.getInfo(ctx)
            if (info != null) {
                sectionAdapter?.let { adapter ->
                    adapter.setData(buildRows(info))
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Clears stored info through Storage.resetInfo, then reloads info and categories, relabels the
     * version item and rebuilds the rows. needToReset is set to null only when info loads and the
     * drawer view is found. Otherwise the reset stays pending, and the next onStart or section
     * click runs resetInfo again.
     */
    private fun resetCheck() {
        if (Storage.needToReset == true) {
            Storage.resetInfo()
            val info = Storage.getInfo(ctx)
            if (info != null) {
                view?.findViewById<NavigationView>(R.id.nav_view)?.let { navigationView ->
                    navigationView.menu.findItem(R.id.app_version).title = Storage.getVersionMenuTitle(ctx, info)
                    // Categories must be reloaded before buildRows, which branches on
                    // Storage.categories.
                    Storage.getCategories(ctx)
                    sectionAdapter?.let { adapter ->
                        adapter.setData(buildRows(info))
                        adapter.notifyDataSetChanged()
                    }
                    Storage.needToReset = null
                }
            }
        }
    }


    /**
     * Called once from onCreateView with the freshly inflated view, because this.view is still
     * null there. It wires the toggle, turns the version and access items into labels, syncs four
     * switches with stored values, sets the version title and access items, then installs one item
     * listener for the whole drawer.
     */
    fun installDrawer(view: View) {

        val drawerLayout = view.findViewById<DrawerLayout>(R.id.drawerLayout)
        val navigationView = view.findViewById<NavigationView>(R.id.nav_view)

        // Registering the toggle as a drawer listener keeps its icon state in step with the
        // drawer. syncState aligns it with the drawer's current open or closed state.
        toggle = ActionBarDrawerToggle(act, drawerLayout, R.string.open, R.string.close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        // Disabled items can't be tapped, so version and access act only as status lines.
        navigationView.menu.findItem(R.id.app_version).isEnabled = false
        navigationView.menu.findItem(R.id.app_access).isEnabled = false

        // These are click listeners, not checked-change listeners, so setting isChecked from code
        // here or in the row handlers below saves nothing by itself. A tap on the switch saves
        // through this listener. A tap elsewhere on the row goes through the matching case in the
        // item listener.
        val smItem: MenuItem = navigationView.menu.findItem(R.id.nav_scroll)
        val sAction: Switch = smItem.actionView as Switch
        sAction.isChecked = Storage.getAutoScrollValue(ctx)
        sAction.setOnClickListener {
            Storage.setAutoScroll(ctx, sAction.isChecked)
        }

        val aItem: MenuItem = navigationView.menu.findItem(R.id.mix_answer)
        val aAction: Switch = aItem.actionView as Switch
        aAction.isChecked = Storage.getMixAnswer(ctx)
        aAction.setOnClickListener {
            Storage.setMixAnswer(ctx, aAction.isChecked)
        }

        val fItem: MenuItem = navigationView.menu.findItem(R.id.mix_fav)
        val fAction: Switch = fItem.actionView as Switch
        fAction.isChecked = Storage.getMixFav(ctx)
        fAction.setOnClickListener {
            Storage.setMixFav(ctx, fAction.isChecked)
        }

        val cItem: MenuItem = navigationView.menu.findItem(R.id.confirm_exit_test)
        val cAction: Switch = cItem.actionView as Switch
        cAction.isChecked = Storage.getExitFromTestConfirmation(ctx)
        cAction.setOnClickListener {
            Storage.setExitFromTestConfirmation(ctx, cAction.isChecked)
        }

        // Without info, the version item keeps the title from the menu resource.
        val info = Storage.getInfo(ctx)
        if (info != null) {
            navigationView.menu.findItem(R.id.app_version).title = Storage.getVersionMenuTitle(ctx, info)
        }

        navigationView.menu.findItem(R.id.activation_code).isVisible = !Storage.isFullAccessPurchased(ctx)
        navigationView.menu.findItem(R.id.purchase_app_code).isVisible = !Storage.isFullAccessPurchased(ctx)

        // The drawer view is passed directly because setAccess would otherwise look it up through
        // the activity or this.view, which is not attached yet.
        setAccess(navigationView)

        // The listener returns true for every id, including ids no case handles, so each tap
        // counts as handled.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when(menuItem.itemId) {
                R.id.reset_update -> { // reset all updates
                    CustomAlertBottomSheet.show(
                        act,
                        title = "Вы уверены?",
                        message = "Нажмите на кнопку \"сбросить\", чтобы удалить все онлайн-обновления",
                        iconRes = R.drawable.ic_warning,
                        primaryText = "Сбросить",
                        secondaryText = "Закрыть",
                        onPrimary = {
                            if (!resetUpdates) {
                                // Blocks a second confirmation from starting another reset while
                                // this one runs. The flag is cleared once the rows and version
                                // title have been rebuilt, or when no info can be loaded for them.
                                resetUpdates = true
                                Storage.resetOnlineUpdates(ctx)
                                // If info can't be loaded after the reset, the rows and title stay
                                // as they were and no success message is shown.
                                val info = Storage.getInfo(ctx)
                                if (info != null) {
                                    navigationView.menu.findItem(R.id.app_version).title = Storage.getVersionMenuTitle(ctx, info)
                                    // Categories are reloaded before the rows are rebuilt, because
                                    // buildRows reads Storage.categories.
                                    Storage.getCategories(ctx).also { _ ->
                                        sectionAdapter?.let { adapter ->
                                            adapter.setData(buildRows(info))
                                            adapter.notifyDataSetChanged()
                                        }
                                    }
                                    makeSnack("Обновления были успешно сброшены")
                                }
                                resetUpdates = false
                            } else makeSnack("Сбрасываем обновления, пожалуйста, подождите")
                        }
                    )
                }

                // Both items open ResetProgressActivity. The RESET_TYPE extra, chosen from the
                // tapped item id, tells it which data to reset.
                R.id.reset_favourites,
                R.id.reset_progress -> {
                    val intent = Intent(act, ResetProgressActivity::class.java).apply {
                        putExtra("RESET_TYPE", if (menuItem.itemId == R.id.reset_progress) ResetActivityType.RESET_PROGRESS else ResetActivityType.RESET_FAVOURITES)
                    }
                    startActivity(intent)
                }
                R.id.nav_rate -> { rateApp() }
                R.id.disclaimer -> { startActivity(Intent(activity, InformationActivity::class.java)) }
                // A row tap outside the switch does not reach the switch's click listener. So this
                // case flips the switch itself and saves the new value, and the next two cases do
                // the same for their switches.
                R.id.mix_answer -> {
                    val switchView  = navigationView.menu.findItem(R.id.mix_answer).actionView as Switch
                    switchView.isChecked = !switchView.isChecked
                    Storage.setMixAnswer(ctx,switchView.isChecked)
                }
                R.id.nav_scroll -> {
                    val switchView  = navigationView.menu.findItem(R.id.nav_scroll).actionView as Switch
                    switchView.isChecked = !switchView.isChecked
                    Storage.setAutoScroll(ctx, switchView.isChecked)
                }
                R.id.mix_fav -> {
                    val switchView  = navigationView.menu.findItem(R.id.mix_fav).actionView as Switch
                    switchView.isChecked = !switchView.isChecked
                    Storage.setMixFav(ctx, switchView.isChecked)
                }
                // With categories loaded, this checks for question database updates on a
                // background thread. With none loaded, it opens RuStoreActivity if the device is
                // online, or asks the user to check the connection.
                R.id.update_online -> {
                    if (Storage.categories.isNotEmpty()) {
                        // checkOnlineUpdates is set before the check thread starts and stays true
                        // while it runs, so repeated taps only show the waiting message.
                        if (!checkOnlineUpdates) {
                            checkOnlineUpdates = true
                            // The thread keeps the activity it started from, so it needs no
                            // attached fragment.
                            val activity = act
                            // Runs off the main thread so the version check doesn't block the UI.
                            // If checkVersions(activity, false) returns false, the thread reports
                            // the base is current; otherwise it starts UpdateActivity and
                            // dismisses the waiting snackbar. makeSnack can be called from here
                            // because it posts its work to the UI thread.
                            Thread {
                                Storage.addCheckDate(activity)
                                if (!Storage.checkVersions(activity,false)) {
                                    checkOnlineUpdates = false
                                    makeSnack("У вас установлена актуальная база вопросов!")
                                } else {
                                    activity.startActivity(Intent(activity, UpdateActivity::class.java))
                                    checkOnlineUpdates = false
                                    updateSnackbar?.dismiss()
                                }
                            }.start()
                            // Shown right after the thread starts. Any result message from the
                            // thread replaces it, since makeSnack dismisses the previous snackbar
                            // first.
                            makeSnack("Проверяем обновления, пожалуйста, подождите")
                        } else
                            makeSnack("Проверяем обновления, пожалуйста, подождите")
                    } else {
                        //RuStore update
                        if (Storage.isOnline(ctx)) { startActivity(Intent(act, RuStoreActivity::class.java))
                        } else { makeSnack("Пожалуйста, проверьте интернет-соединение") }
                    }
                }
                // Opens the payment dialog at position 3 and sets a Storage flag to hide its back
                // button. No listener is set on this path, so a success here does not call
                // onPaymentSuccess; the drawer is relabeled on the next setAccess call.
                R.id.activation_code -> {
                    val fragment = PaymentDialogFragment()
                    fragment.startWithPosition = 3
                    Storage.paymentActivateCodeNeedToHideButtonBack = true
                    fragment.show(childFragmentManager, "paymentDialog")
                }
                // The terms and contact links are built from Storage.onlineTestEndPoint. They open
                // in whatever app handles ACTION_VIEW for them.
                R.id.terms -> startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("${Storage.onlineTestEndPoint}/pmz-polzovatelskoe-soglashenie")))
                R.id.nav_contact -> startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("${Storage.onlineTestEndPoint}/contacts/pmz?platform=android")))
                R.id.nav_telegram -> startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://t.me/example_channel")))
                R.id.confirm_exit_test -> {
                    val switchView  = navigationView.menu.findItem(R.id.confirm_exit_test).actionView as Switch
                    switchView.isChecked = !switchView.isChecked
                    Storage.setExitFromTestConfirmation(ctx,switchView.isChecked)
                }
                // Unlike activation, this sets the listener, so a completed purchase refreshes the
                // rows and the drawer through onPaymentSuccess.
                R.id.purchase_app_code -> {
                    val fragment = PaymentDialogFragment()
                    fragment.listener = this
                    fragment.startWithPosition = 1
                    fragment.show(childFragmentManager, "paymentDialog")
                }
                // The visibility reset asks for confirmation before it runs.
                R.id.reset_visibility -> { showAlertDialog() }
            }

            true
        }
    }

    @Suppress("DEPRECATION")
    fun rateApp() {
        val ctx = getActivity()
        if (ctx != null) {
            val packageName = ctx.getPackageName()
            if (packageName != null) {
                val uri = Uri.parse("market://details?id=$packageName")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    makeSnack("Приложение не найдено в Google Play")
                }
            }
        }
    }

    /**
     * Sets up the options menu, title, section list, action-bar burger icon and drawer, in that
     * order. The view is returned unattached, so all lookups use the local view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        val view: View = inflater.inflate(R.layout.fragment_main, container, false)

        setHasOptionsMenu(true)
        activity?.setTitle("Пром. без")

        // With no info, no adapter is created and the list stays empty.
        val info = Storage.getInfo(ctx)

        if (info != null) {
            // buildRows depends on Storage.categories, so categories are loaded before the first
            // rows are built. If info is null, no adapter is created, and every later
            // sectionAdapter?.let is skipped.
            Storage.getCategories(ctx).also { _ ->
                sectionAdapter =
                    SectionRecyclerAdapter { dataClass, _, action ->
                        when (dataClass) {
                            is SectionDataModel.SectionRowItemProgress -> {
                                // Progress rows navigate to a section or category. Plain rows, the
                                // payment and download notices, go to clickOnOtherRow. News rows
                                // pass the adapter's action string to clickOnNewsRow. Any other
                                // row type is ignored.
                                clickOnSection(dataClass)
                            }
                            is SectionDataModel.SectionRowItem -> {
                                // обработка кликов по нижним строкам
                                clickOnOtherRow(dataClass)
                            }
                            is SectionDataModel.SectionRowItemNews ->
                                clickOnNewsRow(dataClass, action)
                            else -> Unit
                        }
                    }

                // The non-null assertion holds because sectionAdapter was assigned just above in
                // the same block.
                sectionAdapter!!.setData(buildRows(info))


                // The non-null assertion makes a layout without this RecyclerView fail at once,
                // with a NullPointerException.
                view.findViewById<RecyclerView>(R.id.fragment_main_section_table)!!.apply {
                    layoutManager = LinearLayoutManager(ctx)
                    hasFixedSize()
                    adapter = sectionAdapter
                }
            }
        }

        (act as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (act as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_burger)

        // Runs whether or not info loaded, so the drawer always works, even on an empty list.
        installDrawer(view)

        return view
    }

    /**
     * "close" records through Storage.setIsNeedShowNewsCell that the news cell was dismissed, then
     * rebuilds the rows. "bottom" and any other identifier open the same external channel link.
     */
    fun clickOnNewsRow(dataClass: SectionDataModel.SectionRowItemNews, buttonIdentifier: String) {
        if (buttonIdentifier == "close") {
            println("close")
            Storage.setIsNeedShowNewsCell(ctx)
            updateTable()
        } else if (buttonIdentifier == "bottom") {
            println("bottom")
            startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://t.me/example_channel")))
        } else {
            println("all")
            startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://t.me/example_channel")))
        }
    }


    /**
     * May be called from background threads. The previous snackbar is dismissed on the calling
     * thread, and the new one is built on the UI thread. It attaches to the activity's content
     * view and stays until dismissed. Its line limit is raised to 15 so long messages are not cut
     * short.
     */
    internal fun makeSnack(text: String) {
        updateSnackbar?.dismiss()
        // A detached fragment has no activity to show the snackbar in.
        val act = activity ?: return
        act.runOnUiThread {
            act.findViewById<View>(android.R.id.content)?.let { snackView ->
                updateSnackbar = Snackbar.make(snackView, text, Snackbar.LENGTH_INDEFINITE)
                // An action with an empty handler still closes the snackbar, because Snackbar
                // dismisses itself after any action click.
                updateSnackbar?.setAction("Закрыть") { }
                updateSnackbar?.view?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.maxLines = 15
                updateSnackbar?.show()
            }
        }
    }

    /**
     * Обработка кликов по нижним строкам списка:
     * - PAYMENT → открыть диалог оплаты
     * - остальные → открыть экран RuStore (при наличии интернета)
     */
    private fun clickOnOtherRow(dataClass: SectionDataModel) {
        // Any row type other than SectionRowItem is ignored.
        val row = dataClass as? SectionDataModel.SectionRowItem ?: return

        when (row.type) {
            SectionRowItemType.PAYMENT -> {
                // Открываем окно покупки
                val fragment = PaymentDialogFragment()
                fragment.startWithPosition = 1
                fragment.listener = this
                fragment.show(childFragmentManager, "paymentDialog")
            }
            else -> {
                // Every type other than PAYMENT, including the DOWNLOAD row built when categories
                // are empty, leads here.
                if (Storage.isOnline(ctx)) startActivity(Intent(ctx, RuStoreActivity::class.java))
                else makeSnack("Пожалуйста, проверьте интернет-соединение")

            }
        }
    }


    /**
     * Calls resetCheck first, so a pending reset is applied before any navigation. Each of the
     * four listed keys opens the category screen with a fixed id. Any other key opens the section
     * screen with the key itself. Rows with a null key do nothing.
     */
    fun clickOnSection(dataClass: SectionDataModel) { // main category actions
        resetCheck()
        (dataClass as? SectionDataModel.SectionRowItemProgress)?.sectionKey?.let {
            when (it) {
                "g1_2022" -> MainFragmentDirections.actionMainFragmentToCategoryFragment("g_1_1_2022").navigateIfPossible()
                "a_2021"  -> MainFragmentDirections.actionMainFragmentToCategoryFragment("new_a_1").navigateIfPossible()
                "a_2024"  -> MainFragmentDirections.actionMainFragmentToCategoryFragment("a_1_2024").navigateIfPossible()
                "g_1_2024"  -> MainFragmentDirections.actionMainFragmentToCategoryFragment("g_1_1_2024").navigateIfPossible()
                else      -> MainFragmentDirections.actionMainFragmentToSectionFragment(it).navigateIfPossible()
            }
        }
    }

    /**
     * Navigates only when the current destination defines this action. A second fast tap, made
     * after the first has changed the destination, is therefore ignored instead of throwing
     * IllegalArgumentException.
     */
    private fun NavDirections.navigateIfPossible() {
        val navController = findNavController()
        if (navController.currentDestination?.getAction(this.actionId) != null)
            navController.navigate(this)
    }


    /**
     * Builds the list rows from info and Storage state. With no categories, the list is a single
     * DOWNLOAD row. Otherwise an optional PAYMENT row comes first, then one progress row for each
     * section that is not archived and is visible, in group order. Example: two groups with 3 and
     * 2 sections, one archived and one hidden, give 3 progress rows, plus the payment row if the
     * trial is used up.
     */
    internal fun buildRows(info: Info): List<SectionDataModel> {
        val data: MutableList<SectionDataModel> = ArrayList()

        if (Storage.categories.isNotEmpty()) {

            // The payment row appears once the first-questions count reaches
            // Storage.countPromoQuestions and full access is not purchased. With a limit of 20, a
            // count of 20 already shows it. getSecondYearValue chooses between the expired-access
            // text and the trial-over text.
            if (Storage.getFirstQuestionsCount(ctx) >= Storage.countPromoQuestions && !Storage.isFullAccessPurchased(ctx)) {
                if (Storage.getSecondYearValue(ctx)) {
                    data.add(
                            SectionDataModel.SectionRowItem(
                                    type = SectionRowItemType.PAYMENT,
                                    title = "Ваш полный доступ истек",
                                    subTitle = "Спасибо, что приобрели полный доступ и готовились в нашем приложении.\n\n" +
                                            "Вы можете повторно оформить доступ со скидкой в 20%. Нажмите сюда для оформления",
                                    imageName = "ic_warning"
                            )
                    )
                } else {
                    data.add(
                            SectionDataModel.SectionRowItem(
                                    type = SectionRowItemType.PAYMENT,
                                    title = "У вас закончился пробный режим",
                                    subTitle = "Сейчас вы можете только просматривать вопросы. Вы можете приобрести полный доступ ко всем вопросам. Нажмите сюда, чтобы узнать подробности",
                                    imageName = "ic_warning"
                            )
                    )
                }
            }

            val listOfG_2 = listOf("")
            val listOfB_2 = listOf("")

            val sectionPreferenceManager = SectionPreferenceManager.getInstance(ctx)

            // Reassigned for every section, so each row carries its own section's prefix after
            // "Блок ".
            var blockTitle = ""
            for (group in info.groups) {
                for (section in group.sections) {
                    // Archived sections never produce a row, even when marked visible.
                    if (section.is_archived) continue

                    val key = section.key
                    // Sections hidden in the visibility settings are skipped. The reset in
                    // showAlertDialog makes them visible again.
                    if (!sectionPreferenceManager.isSectionVisible(key)) continue

                    blockTitle = "Блок " + section.title_prefix

                    if (listOfG_2.contains(key)) {
                        data.add(
                                SectionDataModel.SectionRowItemProgress(
                                        blockTitle,
                                        section.title,
                                        section.key,
                                        null,
                                        "ic_" + section.icon_name,
                                        Storage.getPercentSection(section.key, ctx),
                                        true,
                                        bottomViewText = "Предварительный список"
                                )
                        )
                    } else if (listOfB_2.contains(key)) {
                        data.add(SectionDataModel.SectionRowItemProgress(
                                blockTitle,
                                section.title,
                                section.key,
                                null,
                                "ic_" + section.icon_name,
                                Storage.getPercentSection(section.key, ctx),
                                true,
                                bottomViewText = "Предварительный список (частичный)"
                        ))
                    } else {
                        // The icon resource name is formed by prefixing "ic_", so an icon_name of
                        // "book" gives "ic_book". Progress comes from Storage.getPercentSection
                        // for the section key.
                        data.add(SectionDataModel.SectionRowItemProgress(
                                blockTitle,
                                section.title,
                                section.key,
                                null,
                                "ic_" + section.icon_name,
                                Storage.getPercentSection(section.key, ctx),
                                false,
                                null
                        ))
                    }



                }

            }



        } else {
            // Shown only when Storage has no categories. Tapping it reaches the non-PAYMENT branch
            // of clickOnOtherRow.
            data.add(SectionDataModel.SectionRowItem(
                type = SectionRowItemType.DOWNLOAD,
                title = "Необходимо загрузить базу вопросов",
                subTitle = "Для работы приложения нужно загрузить базу вопросов. " +
                        "Пожалуйста, подключитесь к интернету и нажмите сюда",
                imageName = "ic_warning"
            ))
        }

        return data
    }


    /**
     * Uses the given view first, then looks the drawer up in the activity, then in this fragment's
     * view. It returns without changes if none is found. The purchase state is read on the calling
     * thread, and the menu is changed on the main thread.
     */
    fun setAccess(navViewParam: NavigationView? = null) {
        val navigationView = navViewParam
            ?: act.findViewById<NavigationView?>(R.id.nav_view)
            ?: view?.findViewById<NavigationView?>(R.id.nav_view)
            ?: return

        val purchased = Storage.isFullAccessPurchased(ctx)

        // Обновляем меню на главном потоке
        runOnUiThreadSafe {
            applyAccessToMenu(navigationView, purchased)
        }
    }

    private fun runOnUiThreadSafe(block: () -> Unit) {
        // On the main looper the block runs at once, so the menu changes before this returns. Any
        // other thread posts it through the activity, which needs the fragment to be attached.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else act.runOnUiThread { block() }
    }

    /**
     * With full access, the purchase and activation items are hidden, and the status item gets the
     * full-version title and premium icon. Without it, the status item shows the trial title and
     * beta icon.
     */
    private fun applyAccessToMenu(nav: NavigationView, purchased: Boolean) {
        // Скрываем пункты покупки/активации при полном доступе
        nav.menu.findItem(R.id.purchase_app_code).isVisible = !purchased
        nav.menu.findItem(R.id.activation_code).isVisible = !purchased

        // Пункт статуса доступа
        nav.menu.findItem(R.id.app_access).apply {
            setTitle(if (purchased) "Полная версия" else "Пробная версия")
            setIcon(if (purchased) R.drawable.ic_premium else R.drawable.ic_beta)
        }
    }


    /**
     * After confirmation, every section's visibility is reset to the default, and the rows are
     * rebuilt so that hidden sections appear again at once.
     */
    private fun showAlertDialog() {
        CustomAlertBottomSheet.show(
                requireContext(),
                "Настройки отображения",
                "Вы уверены, что хотите сбросить настройки отображения? Все секции/категории станут видимыми по умолчанию",
                R.drawable.ic_reset_update,
                "Сбросить",
                "Назад",
                onPrimary = {
                    val sectionPreferenceManager = SectionPreferenceManager.getInstance(ctx)
                    sectionPreferenceManager.resetToFactorySettings()
                    updateTable()
                }

        )
    }


}
