package cn.lorrinia.rongtv;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int menu_slide_down = 2130771968;
        public static int menu_slide_up = 2130771969;
    }

    public static final class drawable {
        private drawable() {}
        public static int card_btn_bg = 2131099648;
        public static int ic_file_share_thumb = 2131099734;
        public static int ic_launcher = 2131099735;
        public static int ic_launcher_round = 2131099736;
        public static int ic_mm_chev = 2131099737;
        public static int ic_mm_clock = 2131099738;
        public static int ic_mm_folder = 2131099739;
        public static int ic_mm_heart = 2131099740;
        public static int ic_mm_image = 2131099741;
        public static int ic_mm_info = 2131099742;
        public static int ic_mm_link = 2131099743;
        public static int ic_mm_list = 2131099744;
        public static int ic_mm_play = 2131099745;
        public static int ic_mm_power = 2131099746;
        public static int ic_mm_radio = 2131099747;
        public static int ic_mm_sat = 2131099748;
        public static int ic_mm_share = 2131099749;
        public static int ic_mm_star = 2131099750;
        public static int ic_mm_tv = 2131099751;
        public static int ic_nav_back = 2131099752;
        public static int ic_src_close = 2131099753;
        public static int ic_src_float = 2131099754;
        public static int ic_src_fs = 2131099755;
        public static int ic_src_fs_exit = 2131099756;
        public static int ic_src_home = 2131099757;
        public static int ic_src_list = 2131099758;
        public static int ic_src_pause = 2131099759;
        public static int ic_src_pip = 2131099760;
        public static int ic_src_play = 2131099761;
        public static int ic_src_qual = 2131099762;
        public static int ic_src_refresh = 2131099763;
        public static int ic_src_share = 2131099764;
        public static int ic_src_star = 2131099765;
        public static int ic_src_star_on = 2131099766;
        public static int ic_src_swap = 2131099767;
        public static int ic_src_zap = 2131099768;
        public static int immersive_bar_bg = 2131099769;
        public static int immersive_tab_bg = 2131099770;
        public static int mic_icon_28 = 2131099771;
        public static int sheet_badge = 2131099785;
        public static int sheet_bg = 2131099786;
        public static int sheet_chip_bg = 2131099787;
        public static int sheet_handle = 2131099788;
        public static int sheet_item_bg = 2131099789;
        public static int sheet_row_bg = 2131099790;
        public static int tab_btn_bg = 2131099791;
    }

    public static final class id {
        private id() {}
        public static int actAbout = 2131230753;
        public static int actAboutLabel = 2131230754;
        public static int actDefault = 2131230755;
        public static int actDefaultLabel = 2131230756;
        public static int actExit = 2131230757;
        public static int actExitLabel = 2131230758;
        public static int actFav = 2131230759;
        public static int actFavLabel = 2131230760;
        public static int actGallery = 2131230761;
        public static int actGalleryLabel = 2131230762;
        public static int actOpenUrl = 2131230763;
        public static int actOpenUrlLabel = 2131230764;
        public static int actRecent = 2131230765;
        public static int actRecentLabel = 2131230766;
        public static int actShare = 2131230767;
        public static int actShareLabel = 2131230768;
        public static int actStream = 2131230769;
        public static int actStreamLabel = 2131230770;
        public static int actVideo = 2131230771;
        public static int actVideoLabel = 2131230772;
        public static int bottomBar = 2131230784;
        public static int btnBackGallery = 2131230785;
        public static int btnBackLocal = 2131230786;
        public static int btnCastLocal = 2131230787;
        public static int btnCastStop = 2131230788;
        public static int btnCastUrl = 2131230789;
        public static int btnCastUrlF = 2131230790;
        public static int btnCloseF = 2131230791;
        public static int btnFullscreenLocal = 2131230792;
        public static int btnFullscreenUrl = 2131230793;
        public static int btnFullscreenUrlF = 2131230794;
        public static int btnGalCast = 2131230795;
        public static int btnGalClose = 2131230796;
        public static int btnGalFullscreen = 2131230797;
        public static int btnGalLocal = 2131230798;
        public static int btnGalLocalCtrl = 2131230799;
        public static int btnGalMirror = 2131230800;
        public static int btnGalMirrorEntry = 2131230801;
        public static int btnMore = 2131230802;
        public static int btnPauseUrl = 2131230803;
        public static int btnPickFile = 2131230804;
        public static int btnPlayUrl = 2131230805;
        public static int btnSheetClose = 2131230806;
        public static int btnTip = 2131230807;
        public static int btnUrlRecent = 2131230808;
        public static int btnWebDefault = 2131230809;
        public static int btnWebGo = 2131230810;
        public static int btnWebRecent = 2131230811;
        public static int btnWebShare = 2131230812;
        public static int btnWebStream = 2131230813;
        public static int castBar = 2131230815;
        public static int ctrlLocal = 2131230818;
        public static int ctrlUrl = 2131230819;
        public static int etUrl = 2131230823;
        public static int flipper = 2131230877;
        public static int galleryCtrl = 2131230879;
        public static int galleryMenu = 2131230880;
        public static int galleryViewer = 2131230881;
        public static int grpNav = 2131230882;
        public static int grpSys = 2131230883;
        public static int grpWatch = 2131230884;
        public static int grpWeb = 2131230885;
        public static int ivGallery = 2131230893;
        public static int navCctv = 2131230898;
        public static int navCctvLabel = 2131230899;
        public static int navChannels = 2131230900;
        public static int navChannelsLabel = 2131230901;
        public static int navRadio = 2131230902;
        public static int navRadioLabel = 2131230903;
        public static int navWatch = 2131230904;
        public static int navWatchLabel = 2131230905;
        public static int pvLocal = 2131230915;
        public static int pvUrl = 2131230916;
        public static int tabBar = 2131230922;
        public static int tabGallery = 2131230923;
        public static int tabLocal = 2131230924;
        public static int tabWeb = 2131230925;
        public static int topBar = 2131230944;
        public static int tvAppTitle = 2131230945;
        public static int tvCastInfo = 2131230946;
        public static int tvDefaultHint = 2131230947;
        public static int tvExitHint = 2131230948;
        public static int tvGalleryTitle = 2131230949;
        public static int tvSlogan = 2131230950;
        public static int urlBtnRow = 2131230951;
        public static int urlInputRow = 2131230952;
        public static int webCollapsedBar = 2131230955;
        public static int webTopRow = 2131230956;
        public static int webView = 2131230957;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131361792;
        public static int dialog_more_menu = 2131361794;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558401;
        public static int app_version = 2131558402;
        public static int copyright = 2131558410;
        public static int developer_company = 2131558411;
        public static int developer_wechat = 2131558412;
        public static int tech_guidance = 2131558468;
        public static int website = 2131558469;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623936;
        public static int AppTheme_Mini = 2131623937;
        public static int MoreMenuAnim = 2131623970;
        public static int SheetChip = 2131623971;
        public static int SheetGroupLabel = 2131623972;
        public static int SheetRow = 2131623973;
        public static int SheetRowIcon = 2131623974;
        public static int SheetRowLabel = 2131623975;
        public static int SheetTile = 2131623976;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
    }
}
