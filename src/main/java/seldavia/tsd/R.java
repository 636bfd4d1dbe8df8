package seldavia.tsd;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int app_bar_color = 0x7f05001d;
        public static final int black = 0x7f050022;
        public static final int cyan_700 = 0x7f050030;
        public static final int ic_launcher_background = 0x7f050061;
        public static final int pink_a200 = 0x7f050236;
        public static final int white = 0x7f050252;

        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060052;
        public static final int activity_vertical_margin = 0x7f060053;

        private dimen() {}
    }

    public static final class drawable {
        public static final int baseline_delete_24 = 0x7f070057;
        public static final int baseline_qr_code_scanner_24 = 0x7f070058;
        public static final int baseline_refresh_24 = 0x7f070059;
        public static final int ic_baseline_settings_24 = 0x7f070068;

        private drawable() {}
    }

    public static final class id {
        public static final int action_documentCheckExistFragment_to_checkExistDocumentItemFragment = 0x7f08003d;
        public static final int action_documentDownloadGroupFragment_to_blankDocumentDownlodGroupItemFragment = 0x7f08003e;
        public static final int action_documentFillFragment_to_fillDocumentItemFragment = 0x7f08003f;
        public static final int action_documentsFragment_to_documentCheckExistFragment = 0x7f080040;
        public static final int action_documentsFragment_to_documentDownloadGroupFragment = 0x7f080041;
        public static final int action_documentsFragment_to_documentFillFragment = 0x7f080042;
        public static final int action_documentsFragment_to_settingsFragment = 0x7f080043;
        public static final int action_refresh = 0x7f08004a;
        public static final int authorization = 0x7f08005c;
        public static final int checkExistDocumentItemFragment = 0x7f080078;
        public static final int chidPackExistToAllView = 0x7f08007b;
        public static final int clear_scan = 0x7f080083;
        public static final int contentLinearLayout = 0x7f08008f;
        public static final int countView = 0x7f080095;
        public static final int deleteButton = 0x7f0800a0;
        public static final int documentCheckExistFragment = 0x7f0800b0;
        public static final int documentDownloadGroupFragment = 0x7f0800b1;
        public static final int documentDownloadGroupItemFragment = 0x7f0800b2;
        public static final int documentFillFragment = 0x7f0800b3;
        public static final int documentGroupItemsView = 0x7f0800b4;
        public static final int documentsFragment = 0x7f0800b5;
        public static final int documentsView = 0x7f0800b6;
        public static final int downloadButton = 0x7f0800b7;
        public static final int drawer_layout = 0x7f0800c0;
        public static final int fileName = 0x7f0800d0;
        public static final int fileNameView = 0x7f0800d1;
        public static final int fillDocumentItemFragment = 0x7f0800d3;
        public static final int footer = 0x7f0800dd;
        public static final int groupsView = 0x7f0800e9;
        public static final int header = 0x7f0800eb;
        public static final int isExistCheckBox = 0x7f0800fe;
        public static final int isExistTextView = 0x7f0800ff;
        public static final int itemNameTextView = 0x7f080101;
        public static final int itemNameView = 0x7f080102;
        public static final int itemsView = 0x7f080104;
        public static final int login = 0x7f080112;
        public static final int logoutButton = 0x7f080113;
        public static final int logoutGroup = 0x7f080114;
        public static final int mainGroup = 0x7f080116;
        public static final int nav_graph = 0x7f080150;
        public static final int nav_host_fragment = 0x7f080151;
        public static final int nav_view = 0x7f080153;
        public static final int packValueView = 0x7f08016c;
        public static final int packsView = 0x7f08016e;
        public static final int password = 0x7f080174;
        public static final int saveButton = 0x7f08018b;
        public static final int scanButton = 0x7f080190;
        public static final int searchView = 0x7f080197;
        public static final int settings = 0x7f0801a7;
        public static final int settingsFragment = 0x7f0801a8;
        public static final int toolbar = 0x7f0801fa;
        public static final int totalHeaderView = 0x7f0801fd;
        public static final int totalView = 0x7f0801fe;
        public static final int unloadButton = 0x7f08020b;
        public static final int username = 0x7f08020e;
        public static final int withoutLogin = 0x7f08021b;

        private id() {}
    }

    public static final class layout {
        public static final int activity_home = 0x7f0b001c;
        public static final int activity_main = 0x7f0b001d;
        public static final int activity_settings = 0x7f0b001e;
        public static final int check_exist_document_item = 0x7f0b001f;
        public static final int check_exist_document_item_packs = 0x7f0b0020;
        public static final int document_row = 0x7f0b0031;
        public static final int fill_document_item = 0x7f0b0033;
        public static final int fill_document_item_pack = 0x7f0b0034;
        public static final int fragment_check_exist_document = 0x7f0b0035;
        public static final int fragment_check_exist_document_item = 0x7f0b0036;
        public static final int fragment_document_download_group = 0x7f0b0037;
        public static final int fragment_document_download_group_item = 0x7f0b0038;
        public static final int fragment_documents = 0x7f0b0039;
        public static final int fragment_fill_document = 0x7f0b003a;
        public static final int fragment_fill_document_item = 0x7f0b003b;
        public static final int fragment_settings = 0x7f0b003c;
        public static final int header_navigation_drawer = 0x7f0b003d;

        private layout() {}
    }

    public static final class menu {
        public static final int check_exist_menu_view = 0x7f0c0000;
        public static final int documents_menu_view = 0x7f0c0001;
        public static final int drawer_view = 0x7f0c0002;
        public static final int fill_document_item_menu_view = 0x7f0c0003;
        public static final int fill_document_menu_view = 0x7f0c0004;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_foreground = 0x7f0d0001;
        public static final int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class navigation {
        public static final int nav_graph = 0x7f0e0000;

        private navigation() {}
    }

    public static final class string {
        public static final int app_name = 0x7f11001c;
        public static final int hello_blank_fragment = 0x7f11002d;
        public static final int without_login_label = 0x7f110099;

        private string() {}
    }

    public static final class style {
        public static final int AppPreferenceFragmentCompatStyle = 0x7f120008;
        public static final int AppPreferenceTheme = 0x7f120009;
        public static final int ShapeAppearanceOverlay_SeldaViaTsd_Button_Circle = 0x7f120186;
        public static final int Theme_SeldaViaTsd = 0x7f12025f;
        public static final int Theme_SeldaViaTsdDefaultActionBar = 0x7f120260;
        public static final int TsdActionBarTheme = 0x7f1202c3;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f140000;
        public static final int data_extraction_rules = 0x7f140001;
        public static final int home_preferences = 0x7f140002;
        public static final int main_preferences = 0x7f140003;

        private xml() {}
    }
}
