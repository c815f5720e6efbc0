package com.bravivel.attendance;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int white = 2131034871;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165349;
        public static int ic_launcher_foreground = 2131165350;
        public static int ic_more_vert = 2131165354;
        public static int input_background = 2131165360;
    }

    public static final class id {
        private id() {}

        public static int btn0 = 2131230825;
        public static int btn1 = 2131230826;
        public static int btn2 = 2131230827;
        public static int btn3 = 2131230828;
        public static int btn4 = 2131230829;
        public static int btn5 = 2131230830;
        public static int btn6 = 2131230831;
        public static int btn7 = 2131230832;
        public static int btn8 = 2131230833;
        public static int btn9 = 2131230834;
        public static int btnAddGroup = 2131230835;
        public static int btnAddStudent = 2131230836;
        public static int btnAddTemplate = 2131230837;
        public static int btnArrival = 2131230838;
        public static int btnBack = 2131230839;
        public static int btnClear = 2131230840;
        public static int btnDelete = 2131230841;
        public static int btnDeleteStudent = 2131230842;
        public static int btnDeleteTemplate = 2131230843;
        public static int btnDeparture = 2131230844;
        public static int btnEditStudent = 2131230845;
        public static int btnEditTemplate = 2131230846;
        public static int btnFromContacts = 2131230847;
        public static int btnLogin = 2131230848;
        public static int btnMenu = 2131230849;
        public static int btnModeMain = 2131230850;
        public static int btnModeTablet = 2131230851;
        public static int btnSaveSettings = 2131230852;
        public static int btnSaveStudent = 2131230853;
        public static int btnSendMessage = 2131230854;
        public static int btnSignUp = 2131230855;
        public static int btnTabAll = 2131230856;
        public static int btnTabMonthly = 2131230857;
        public static int btnTabYearly = 2131230858;
        public static int btnUpgrade = 2131230859;
        public static int cardStudent = 2131230864;
        public static int cbPrivacyPolicy = 2131230866;
        public static int etAcademyName = 2131230944;
        public static int etEmail = 2131230945;
        public static int etKioskPassword = 2131230946;
        public static int etName = 2131230947;
        public static int etParentPhone = 2131230948;
        public static int etPassword = 2131230949;
        public static int etPasswordConfirm = 2131230950;
        public static int etPhone = 2131230951;
        public static int etStudentName = 2131230952;
        public static int etTemplateContent = 2131230953;
        public static int etTemplateTitle = 2131230954;
        public static int layoutGroupTabs = 2131231009;
        public static int layoutHeader = 2131231010;
        public static int layoutStudentSelect = 2131231011;
        public static int numPad = 2131231099;
        public static int rvStudentList = 2131231148;
        public static int rvStudents = 2131231149;
        public static int rvTemplates = 2131231150;
        public static int scrollGroupTabs = 2131231157;
        public static int scrollView = 2131231160;
        public static int spinnerGroup = 2131231192;
        public static int statusBarPlaceholder = 2131231209;
        public static int tvAcademyName = 2131231263;
        public static int tvCharCount = 2131231264;
        public static int tvClassName = 2131231265;
        public static int tvCurrentPlanBadge = 2131231266;
        public static int tvCurrentPlanName = 2131231267;
        public static int tvDefaultBadge = 2131231268;
        public static int tvDialogTitle = 2131231269;
        public static int tvDigit1 = 2131231270;
        public static int tvDigit2 = 2131231271;
        public static int tvDigit3 = 2131231272;
        public static int tvDigit4 = 2131231273;
        public static int tvModeDesc = 2131231274;
        public static int tvParentPhone = 2131231275;
        public static int tvPrice = 2131231276;
        public static int tvPriceUnit = 2131231277;
        public static int tvPrivacyPolicy = 2131231278;
        public static int tvPrivacyPolicyLink = 2131231279;
        public static int tvStudentCount = 2131231280;
        public static int tvStudentName = 2131231281;
        public static int tvTemplateContent = 2131231282;
        public static int tvTemplateTitle = 2131231283;
    }

    public static final class layout {
        private layout() {}

        public static int activity_attendance = 2131427356;
        public static int activity_attendance_land = 2131427357;
        public static int activity_kiosk = 2131427358;
        public static int activity_kiosk_land = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_message_manage = 2131427361;
        public static int activity_settings = 2131427362;
        public static int activity_sign_up = 2131427363;
        public static int activity_student_manage = 2131427364;
        public static int dialog_add_student = 2131427383;
        public static int dialog_edit_template = 2131427384;
        public static int item_message_template = 2131427387;
        public static int item_student_list = 2131427388;
        public static int item_student_select = 2131427389;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_AttendanceApp = 2131820633;
        public static int BlueDialogButton = 2131820832;
        public static int BlueDialogTheme = 2131820833;
        public static int NumPadButton = 2131820857;
        public static int NumPadButtonLand = 2131820858;
        public static int Theme_AttendanceApp = 2131821094;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951618;
    }
}
