package rennotix.android.pmz;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static final int exampleColor = 0x7f0401ce;
        public static final int exampleDimension = 0x7f0401cf;
        public static final int exampleDrawable = 0x7f0401d0;
        public static final int exampleString = 0x7f0401d1;
    }

    public static final class drawable {

        private drawable() {}

        public static final int bg_bottom_sheet_top_rounded = 0x7f08007a;
        public static final int bg_dialog_surface_rounded = 0x7f08007b;
        public static final int bg_favourites_cta = 0x7f08007c;
        public static final int bg_favourites_cta_icon = 0x7f08007d;
        public static final int bg_pdf_sheet_handle = 0x7f08007e;
        public static final int bg_pdf_sheet_icon = 0x7f08007f;
        public static final int bg_pdf_sheet_icon_outline = 0x7f080080;
        public static final int bg_range_button_outline = 0x7f080081;
        public static final int bg_range_row_completed = 0x7f080082;
        public static final int bg_segment_container = 0x7f080083;
        public static final int bg_segment_selected = 0x7f080084;
        public static final int bg_theme_button = 0x7f080085;
        public static final int close = 0x7f0800bf;
        public static final int custom_cursor = 0x7f0800d3;
        public static final int custom_radio_button_active = 0x7f0800d4;
        public static final int custom_radio_button_inactive = 0x7f0800d5;
        public static final int dangerously_explosive_1_2 = 0x7f0800d6;
        public static final int error_payment = 0x7f0800dc;
        public static final int ic_activation = 0x7f0800df;
        public static final int ic_android_arrow_back = 0x7f0800e0;
        public static final int ic_android_arrow_back_black = 0x7f0800e1;
        public static final int ic_arrow_down = 0x7f0800e3;
        public static final int ic_arrow_up = 0x7f0800e5;
        public static final int ic_baseline_rate_review_24 = 0x7f0800e6;
        public static final int ic_beta = 0x7f0800e7;
        public static final int ic_blitz = 0x7f0800e8;
        public static final int ic_bomb = 0x7f0800e9;
        public static final int ic_burger = 0x7f0800ea;
        public static final int ic_cable_car = 0x7f0800eb;
        public static final int ic_category_test = 0x7f0800f2;
        public static final int ic_chemistry = 0x7f0800f3;
        public static final int ic_coal = 0x7f0800f6;
        public static final int ic_combine_harvester = 0x7f0800f7;
        public static final int ic_disclaimer = 0x7f0800f8;
        public static final int ic_edit_folder = 0x7f0800f9;
        public static final int ic_edit_folder_color = 0x7f0800fa;
        public static final int ic_exam = 0x7f0800fb;
        public static final int ic_exam_all = 0x7f0800fc;
        public static final int ic_exam_failed = 0x7f0800fd;
        public static final int ic_exam_passed = 0x7f0800fe;
        public static final int ic_fav = 0x7f0800ff;
        public static final int ic_fav_mix = 0x7f080100;
        public static final int ic_fav_right = 0x7f080101;
        public static final int ic_folder = 0x7f080102;
        public static final int ic_font_minus = 0x7f080103;
        public static final int ic_font_plus = 0x7f080104;
        public static final int ic_g_1 = 0x7f080105;
        public static final int ic_g_2 = 0x7f080106;
        public static final int ic_heart_empty = 0x7f080107;
        public static final int ic_heart_full = 0x7f080108;
        public static final int ic_info = 0x7f080109;
        public static final int ic_launcher_background = 0x7f08010b;
        public static final int ic_launcher_foreground = 0x7f08010c;
        public static final int ic_learn = 0x7f08010d;
        public static final int ic_library = 0x7f08010e;
        public static final int ic_mail = 0x7f080112;
        public static final int ic_metallurgy = 0x7f080113;
        public static final int ic_meter = 0x7f080114;
        public static final int ic_mountain = 0x7f080115;
        public static final int ic_paper_plane = 0x7f08011a;
        public static final int ic_pickaxe = 0x7f08011b;
        public static final int ic_pipe = 0x7f08011c;
        public static final int ic_pmz_icon = 0x7f08011d;
        public static final int ic_premium = 0x7f08011e;
        public static final int ic_purchase_app_code = 0x7f08011f;
        public static final int ic_rate = 0x7f080120;
        public static final int ic_repeat_stroke = 0x7f080121;
        public static final int ic_reset_fav = 0x7f080122;
        public static final int ic_reset_stat = 0x7f080123;
        public static final int ic_reset_update = 0x7f080124;
        public static final int ic_safety = 0x7f080125;
        public static final int ic_scroll = 0x7f080126;
        public static final int ic_search = 0x7f080127;
        public static final int ic_search_bar = 0x7f080128;
        public static final int ic_settings = 0x7f08012a;
        public static final int ic_sheet_test = 0x7f08012b;
        public static final int ic_specialimage_0 = 0x7f08012c;
        public static final int ic_specialimage_1 = 0x7f08012d;
        public static final int ic_specialimage_2 = 0x7f08012e;
        public static final int ic_start_again = 0x7f08012f;
        public static final int ic_stat = 0x7f080130;
        public static final int ic_tanker_truck = 0x7f080131;
        public static final int ic_telegram_logo = 0x7f080132;
        public static final int ic_test_end = 0x7f080133;
        public static final int ic_top_mistakes_outline = 0x7f080134;
        public static final int ic_ultra_marathon = 0x7f080135;
        public static final int ic_update_online = 0x7f080136;
        public static final int ic_v = 0x7f080137;
        public static final int ic_valve = 0x7f080138;
        public static final int ic_version = 0x7f080139;
        public static final int ic_warning = 0x7f08013a;
        public static final int pic_2 = 0x7f080183;
        public static final int pic_3 = 0x7f080184;
        public static final int pic_4 = 0x7f080185;
        public static final int progress = 0x7f080187;
        public static final int random = 0x7f080188;
        public static final int rounded_button_background = 0x7f080189;
        public static final int rounded_corner_image_button = 0x7f08018a;
        public static final int shape = 0x7f08018b;
        public static final int success_payment = 0x7f08018c;
        public static final int terms = 0x7f08018d;
        public static final int test_end_action_button = 0x7f08018e;
        public static final int test_end_action_button_debug = 0x7f08018f;
        public static final int test_end_action_button_disabled = 0x7f080190;
        public static final int test_end_action_button_enabled = 0x7f080191;
    }

    public static final class id {

        private id() {}

        public static final int ExitButton = 0x7f090004;
        public static final int action_categoryFragment_to_searchFragment = 0x7f090045;
        public static final int action_comment = 0x7f090046;
        public static final int action_edit = 0x7f09004a;
        public static final int action_fav = 0x7f09004b;
        public static final int action_mainFragment_to_categoryFragment = 0x7f09004d;
        public static final int action_mainFragment_to_sectionFragment = 0x7f09004e;
        public static final int action_search = 0x7f090054;
        public static final int action_sectionFragment_to_categoryFragment = 0x7f090055;
        public static final int action_settings = 0x7f090056;
        public static final int action_stat = 0x7f090057;
        public static final int action_timer = 0x7f090059;
        public static final int activateCodeButton = 0x7f09005c;
        public static final int activation_code = 0x7f09005d;
        public static final int alertIconView = 0x7f090062;
        public static final int alertMessageView = 0x7f090063;
        public static final int alertPrimaryAction = 0x7f090064;
        public static final int alertPrimaryText = 0x7f090065;
        public static final int alertSecondaryAction = 0x7f090066;
        public static final int alertSecondaryText = 0x7f090067;
        public static final int alertTitleView = 0x7f090069;
        public static final int appSearchBar = 0x7f090073;
        public static final int app_access = 0x7f090074;
        public static final int app_version = 0x7f090075;
        public static final int backButton = 0x7f09007d;
        public static final int bottom_button = 0x7f090087;
        public static final int bottom_nav_view = 0x7f090089;
        public static final int btnStudy = 0x7f09008f;
        public static final int btnTest = 0x7f090090;
        public static final int button2 = 0x7f090091;
        public static final int buttonClose = 0x7f090092;
        public static final int buttonReset = 0x7f090094;
        public static final int buttons_container = 0x7f090095;
        public static final int cardViewViewPager = 0x7f0900f1;
        public static final int categoryFragment = 0x7f0900f3;
        public static final int categorySearchFragment = 0x7f0900f4;
        public static final int category_table = 0x7f0900f5;
        public static final int close_button = 0x7f090106;
        public static final int codeButton = 0x7f090108;
        public static final int codeTextField = 0x7f090109;
        public static final int commentTextView = 0x7f09010b;
        public static final int comment_button = 0x7f09010c;
        public static final int confirm_exit_test = 0x7f09010f;
        public static final int contactUsButton = 0x7f090111;
        public static final int counterTextView = 0x7f090119;
        public static final int custom_switch = 0x7f09011f;
        public static final int descriptionTextView = 0x7f090129;
        public static final int dialogTitle = 0x7f09012f;
        public static final int dialog_container = 0x7f090131;
        public static final int disclaimer = 0x7f090138;
        public static final int drawerLayout = 0x7f090143;
        public static final int emailErrorText = 0x7f09014c;
        public static final int emailTextField = 0x7f09014d;
        public static final int empt_0 = 0x7f09014f;
        public static final int empty_1 = 0x7f090150;
        public static final int errorTextView = 0x7f090155;
        public static final int examActionBarTimer = 0x7f090156;
        public static final int examActionBarTitle = 0x7f090157;
        public static final int exit_button = 0x7f090159;
        public static final int explanViewStroke = 0x7f09015c;
        public static final int explanationText = 0x7f09015d;
        public static final int firstButtonTextView = 0x7f090163;
        public static final int fontSizeLabel = 0x7f09016c;
        public static final int fontSizeLayout = 0x7f09016d;
        public static final int fontSizeSlider = 0x7f09016e;
        public static final int fontSizeValue = 0x7f09016f;
        public static final int font_minus = 0x7f090170;
        public static final int font_plus = 0x7f090171;
        public static final int fragment_category_table = 0x7f090173;
        public static final int fragment_main_section_table = 0x7f090175;
        public static final int fragment_search_table = 0x7f090176;
        public static final int fragment_section_table = 0x7f090177;
        public static final int headerProgressBar = 0x7f090183;
        public static final int hintText = 0x7f090187;
        public static final int horizontalScrollView = 0x7f09018b;
        public static final int idBtnChoice = 0x7f090191;
        public static final int idBtnDismiss = 0x7f090192;
        public static final int idBtnPayment = 0x7f090193;
        public static final int idButtonContinue = 0x7f090194;
        public static final int idButtonMessage = 0x7f090195;
        public static final int idButtonRate = 0x7f090196;
        public static final int idButtonStartNewTest = 0x7f090197;
        public static final int idButtonTg = 0x7f090198;
        public static final int imageView = 0x7f09019d;
        public static final int imageViewTestEnd = 0x7f09019e;
        public static final int image_view = 0x7f09019f;
        public static final int left_count_label = 0x7f0901af;
        public static final int libraryFragment = 0x7f0901b1;
        public static final int library_table = 0x7f0901b2;
        public static final int like_button = 0x7f0901b4;
        public static final int linearLayoutView = 0x7f0901b8;
        public static final int mainFragment = 0x7f0901bf;
        public static final int mix_answer = 0x7f0901dd;
        public static final int mix_fav = 0x7f0901de;
        public static final int nav_contact = 0x7f0901fe;
        public static final int nav_graph = 0x7f090200;
        public static final int nav_host_fragment = 0x7f090201;
        public static final int nav_host_fragment_content_main = 0x7f090203;
        public static final int nav_rate = 0x7f090204;
        public static final int nav_scroll = 0x7f090205;
        public static final int nav_telegram = 0x7f090206;
        public static final int nav_view = 0x7f090207;
        public static final int nextButton = 0x7f090213;
        public static final int next_button = 0x7f090214;
        public static final int next_button_full = 0x7f090215;
        public static final int one_question_recycler_view = 0x7f090221;
        public static final int paymentButton = 0x7f09022e;
        public static final int paymentChooseFragment = 0x7f09022f;
        public static final int payment_graph_host_fragment = 0x7f090230;
        public static final int percentTextView = 0x7f090233;
        public static final int preliminary_list = 0x7f090237;
        public static final int prevButton = 0x7f090239;
        public static final int progressBar = 0x7f09023a;
        public static final int progressLabel = 0x7f09023b;
        public static final int purchase_app_code = 0x7f09023e;
        public static final int questionDescription = 0x7f09023f;
        public static final int questionImage = 0x7f090240;
        public static final int questionRecycler = 0x7f090241;
        public static final int questionTitle = 0x7f090242;
        public static final int question_answers = 0x7f090243;
        public static final int question_title = 0x7f090244;
        public static final int question_top_label = 0x7f090245;
        public static final int radioButton1 = 0x7f090247;
        public static final int radioButton2 = 0x7f090248;
        public static final int radioButton3 = 0x7f090249;
        public static final int radioGroup = 0x7f09024a;
        public static final int relativeLayout1 = 0x7f09024f;
        public static final int reset_favourites = 0x7f090251;
        public static final int reset_progress = 0x7f090252;
        public static final int reset_progress_button = 0x7f090253;
        public static final int reset_progress_table = 0x7f090254;
        public static final int reset_switch = 0x7f090255;
        public static final int reset_title = 0x7f090256;
        public static final int reset_update = 0x7f090257;
        public static final int reset_visibility = 0x7f090258;
        public static final int resultTextView = 0x7f090259;
        public static final int right_percent_label = 0x7f09025e;
        public static final int roundedViewLayout = 0x7f090261;
        public static final int search = 0x7f09026e;
        public static final int searchBar = 0x7f09026f;
        public static final int searchClearButton = 0x7f090270;
        public static final int searchContainer = 0x7f090271;
        public static final int searchFragment = 0x7f090272;
        public static final int searchIcon = 0x7f090273;
        public static final int searchInput = 0x7f090274;
        public static final int searchView = 0x7f090275;
        public static final int search_linear_layout = 0x7f09027d;
        public static final int sectionFragment = 0x7f09028f;
        public static final int sectionTable = 0x7f090290;
        public static final int section_row_item_progress_progress_view = 0x7f090291;
        public static final int segmentContainer = 0x7f090298;
        public static final int segmentModes = 0x7f090299;
        public static final int segmentQuestions = 0x7f09029a;
        public static final int showAnswersButton = 0x7f0902a1;
        public static final int spinner = 0x7f0902b3;
        public static final int startAgainButton = 0x7f0902bf;
        public static final int statsCorrect = 0x7f0902c5;
        public static final int statsLast = 0x7f0902c6;
        public static final int statsWrong = 0x7f0902c7;
        public static final int stickyProgressHeader = 0x7f0902c8;
        public static final int stickySegmentControl = 0x7f0902c9;
        public static final int sub_title = 0x7f0902cc;
        public static final int terms = 0x7f0902df;
        public static final int test_end_layout = 0x7f0902e0;
        public static final int textView2 = 0x7f0902e8;
        public static final int textView4 = 0x7f0902e9;
        public static final int textViewClose = 0x7f0902ea;
        public static final int textViewContact = 0x7f0902eb;
        public static final int title = 0x7f0902f7;
        public static final int titleIconView = 0x7f0902f9;
        public static final int titleTextView = 0x7f0902fa;
        public static final int toSectionNav = 0x7f0902fc;
        public static final int update_activity_title = 0x7f09030f;
        public static final int update_button = 0x7f090310;
        public static final int update_online = 0x7f090311;
        public static final int update_view_progress_view = 0x7f090312;
        public static final int upperTextView = 0x7f090313;
        public static final int view = 0x7f090316;
        public static final int view2 = 0x7f090317;
        public static final int viewPager = 0x7f090318;
        public static final int view_background_dim = 0x7f090319;
        public static final int view_stroke = 0x7f09031b;
        public static final int visibility_table = 0x7f090321;
        public static final int webView = 0x7f090324;
        public static final int workOnMistakeButton = 0x7f09032a;
    }

    public static final class mipmap {

        private mipmap() {}

        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_round = 0x7f0f0001;
    }

    public static final class string {

        private string() {}

        public static final int action_settings = 0x7f13001b;
        public static final int app_name = 0x7f13001d;
        public static final int close = 0x7f130043;
        public static final int first_fragment_label = 0x7f13005f;
        public static final int header_text = 0x7f130060;
        public static final int hello_blank_fragment = 0x7f130061;
        public static final int hello_first_fragment = 0x7f130062;
        public static final int hello_second_fragment = 0x7f130063;
        public static final int large_text = 0x7f130067;
        public static final int mode = 0x7f130089;
        public static final int next = 0x7f1300ca;
        public static final int open = 0x7f1300cc;
        public static final int previous = 0x7f1300d3;
        public static final int second_fragment_label = 0x7f1300d8;
        public static final int title_activity_main = 0x7f1300dd;
        public static final int title_activity_payment = 0x7f1300de;
    }

    public static final class color {

        private color() {}

        public static final int activity_text_secondary = 0x7f06001b;
        public static final int app_blue = 0x7f06001e;
        public static final int black = 0x7f060023;
        public static final int bottom_sheet_handle = 0x7f060024;
        public static final int bottom_sheet_surface = 0x7f060025;
        public static final int default_edittext_color = 0x7f060061;
        public static final int drawer_bg_color = 0x7f06008c;
        public static final int error_color = 0x7f06008d;
        public static final int gray_400 = 0x7f060092;
        public static final int gray_600 = 0x7f060093;
        public static final int ic_launcher_background = 0x7f060096;
        public static final int light_bg_color = 0x7f060097;
        public static final int light_blue = 0x7f060098;
        public static final int light_blue_400 = 0x7f060099;
        public static final int light_blue_600 = 0x7f06009a;
        public static final int next_button_text_color = 0x7f0602a3;
        public static final int onboarding_hint = 0x7f0602a6;
        public static final int pdf_inner_stroke = 0x7f0602a7;
        public static final int pdf_secondary_cta_content = 0x7f0602a8;
        public static final int pdf_sheet_secondary_surface = 0x7f0602a9;
        public static final int purple_200 = 0x7f0602b3;
        public static final int purple_500 = 0x7f0602b4;
        public static final int purple_700 = 0x7f0602b5;
        public static final int question_answer_bg = 0x7f0602b6;
        public static final int question_answer_stroke = 0x7f0602b7;
        public static final int question_bottom_view_button_text = 0x7f0602b8;
        public static final int range_button_bg = 0x7f0602b9;
        public static final int range_completed_bg = 0x7f0602ba;
        public static final int range_completed_text = 0x7f0602bb;
        public static final int range_icon_tint = 0x7f0602bc;
        public static final int reset_progress_button_color = 0x7f0602bd;
        public static final int search_view_bg_tint = 0x7f0602c0;
        public static final int section_row_item_bg = 0x7f0602c5;
        public static final int section_row_text = 0x7f0602c6;
        public static final int segment_control_bg = 0x7f0602c7;
        public static final int segment_control_selected_bg = 0x7f0602c8;
        public static final int teal_200 = 0x7f0602cf;
        public static final int teal_700 = 0x7f0602d0;
        public static final int test_chip_inactive_bg = 0x7f0602d1;
        public static final int test_chip_inactive_text = 0x7f0602d2;
        public static final int test_end_button_disabled_bg = 0x7f0602d3;
        public static final int test_end_card_bg = 0x7f0602d4;
        public static final int white = 0x7f0602d7;
    }

    public static final class dimen {

        private dimen() {}

        public static final int app_bar_height = 0x7f070051;
        public static final int bottom_sheet_corner_radius = 0x7f070053;
        public static final int corner_radius_cta = 0x7f0700f1;
        public static final int corner_radius_surface = 0x7f0700f2;
        public static final int fab_margin = 0x7f070126;
        public static final int test_end_button_radius = 0x7f070357;
        public static final int test_end_card_elevation = 0x7f070358;
        public static final int text_margin = 0x7f070359;
    }

    public static final class anim {

        private anim() {}

        public static final int nav_slide_in_left = 0x7f01002e;
        public static final int nav_slide_in_right = 0x7f01002f;
        public static final int nav_slide_out_left = 0x7f010030;
        public static final int nav_slide_out_right = 0x7f010031;
    }

    public static final class navigation {

        private navigation() {}

        public static final int nav_graph = 0x7f100000;
    }

    public static final class menu {

        private menu() {}

        public static final int menu_category = 0x7f0e0000;
        public static final int menu_main = 0x7f0e0001;
        public static final int menu_main_activity = 0x7f0e0002;
        public static final int menu_nav_bottom = 0x7f0e0003;
        public static final int menu_payment = 0x7f0e0004;
        public static final int menu_search = 0x7f0e0005;
        public static final int menu_test = 0x7f0e0006;
        public static final int menu_test_page = 0x7f0e0007;
        public static final int menu_webview = 0x7f0e0008;
        public static final int nav_menu = 0x7f0e0009;
    }

    public static final class bool {

        private bool() {}

        public static final int allow_rotation = 0x7f050002;
    }

    public static final class style {

        private style() {}

        public static final int AlertDialogTheme = 0x7f140002;
        public static final int CustomRadioButton = 0x7f14011e;
        public static final int DefaultNumberPickerTheme = 0x7f14011f;
        public static final int NegativeButtonStyle = 0x7f140134;
        public static final int PositiveButtonStyle = 0x7f140143;
        public static final int ProgressBarStyle = 0x7f140177;
        public static final int SearchViewStyle = 0x7f140189;
        public static final int ShapeAppearanceOverlay_Androidpmz_BottomSheet = 0x7f1401ac;
        public static final int ShapeAppearanceOverlay_Androidpmz_Button = 0x7f1401ad;
        public static final int SwitchRippleOverride = 0x7f1401c1;
        public static final int ThemeOverlay_Androidpmz_BottomSheetDialog = 0x7f1402be;
        public static final int Theme_Androidpmz = 0x7f140250;
        public static final int Theme_Androidpmz_AppBarOverlay = 0x7f140251;
        public static final int Theme_Androidpmz_NoActionBar = 0x7f140252;
        public static final int Theme_Androidpmz_PopupOverlay = 0x7f140253;
        public static final int Widget_Androidpmz_BottomSheet_Modal = 0x7f14032e;
        public static final int Widget_Androidpmz_MaterialButton = 0x7f14032f;
        public static final int Widget_Theme_Androidpmz_MyView = 0x7f1404c5;
    }

    public static final class xml {

        private xml() {}

        public static final int backup_rules = 0x7f160000;
        public static final int data_extraction_rules = 0x7f160001;
    }

    public static final class styleable {

        private styleable() {}

        public static final int[] pook = {
            0x7f0401ce, 0x7f0401cf, 0x7f0401d0, 0x7f0401d1
        };
        public static final int pook_exampleColor = 0;
        public static final int pook_exampleDimension = 1;
        public static final int pook_exampleDrawable = 2;
        public static final int pook_exampleString = 3;
    }

    public static final class layout {

        private layout() {}

        public static final int action_bar_exam_title = 0x7f0c001c;
        public static final int activity_category = 0x7f0c001d;
        public static final int activity_information = 0x7f0c001e;
        public static final int activity_main = 0x7f0c001f;
        public static final int activity_one_question = 0x7f0c0020;
        public static final int activity_payment = 0x7f0c0021;
        public static final int activity_reset_progress = 0x7f0c0022;
        public static final int activity_ru_store = 0x7f0c0023;
        public static final int activity_section = 0x7f0c0024;
        public static final int activity_test = 0x7f0c0025;
        public static final int activity_update = 0x7f0c0026;
        public static final int activity_visibility_settings = 0x7f0c0027;
        public static final int activity_web_view = 0x7f0c0028;
        public static final int bottom_sheet_alert = 0x7f0c0029;
        public static final int bottom_sheet_dialog = 0x7f0c002a;
        public static final int bottom_sheet_dialog_deactivate = 0x7f0c002b;
        public static final int bottom_sheet_dialog_last_test = 0x7f0c002c;
        public static final int bottom_sheet_dialog_payment = 0x7f0c002d;
        public static final int bottom_sheet_dialog_rate = 0x7f0c002e;
        public static final int bottom_sheet_dialog_tg = 0x7f0c002f;
        public static final int bottom_sheet_picker = 0x7f0c0030;
        public static final int card_view_with_view_pager = 0x7f0c0060;
        public static final int content_main = 0x7f0c0061;
        public static final int custom_switch = 0x7f0c0063;
        public static final int dialog_adjust = 0x7f0c0073;
        public static final int dialog_stats = 0x7f0c0074;
        public static final int empty_cell = 0x7f0c0075;
        public static final int fragment_category = 0x7f0c0077;
        public static final int fragment_library = 0x7f0c0078;
        public static final int fragment_main = 0x7f0c0079;
        public static final int fragment_payment = 0x7f0c007a;
        public static final int fragment_payment_activate_code = 0x7f0c007b;
        public static final int fragment_payment_choose = 0x7f0c007c;
        public static final int fragment_payment_first = 0x7f0c007d;
        public static final int fragment_payment_message = 0x7f0c007e;
        public static final int fragment_question_page = 0x7f0c007f;
        public static final int fragment_search = 0x7f0c0080;
        public static final int fragment_section = 0x7f0c0081;
        public static final int last_test_cell = 0x7f0c0085;
        public static final int library_item = 0x7f0c0086;
        public static final int nav_header = 0x7f0c00ba;
        public static final int question_answer_choice = 0x7f0c00d1;
        public static final int question_bottom_view = 0x7f0c00d2;
        public static final int question_description = 0x7f0c00d3;
        public static final int question_explanation = 0x7f0c00d4;
        public static final int question_image = 0x7f0c00d5;
        public static final int question_title = 0x7f0c00d6;
        public static final int reset_cell = 0x7f0c00d7;
        public static final int search_item = 0x7f0c00d8;
        public static final int section_header = 0x7f0c00d9;
        public static final int section_hint = 0x7f0c00da;
        public static final int section_progress_header = 0x7f0c00db;
        public static final int section_row_item = 0x7f0c00dc;
        public static final int section_row_item_only_list = 0x7f0c00dd;
        public static final int section_row_item_progress = 0x7f0c00de;
        public static final int section_row_item_progress_only_title = 0x7f0c00df;
        public static final int section_row_item_progress_without_icon = 0x7f0c00e0;
        public static final int section_row_item_range = 0x7f0c00e1;
        public static final int section_row_news = 0x7f0c00e2;
        public static final int segment_control_modes_questions = 0x7f0c00e3;
    }
}
