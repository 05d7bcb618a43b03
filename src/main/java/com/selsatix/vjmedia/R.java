package com.selsatix.vjmedia;

/**
 * Resource IDs used by the application.
 */
public final class R {

    /**
     * Define all drawable related resource IDs.
     */
    public static final class drawable {
        public static final int ic_launcher = 2130837523;
    }

    /**
     * Define all string related resource IDs.
     */
    public static final class string {
        public final static int app_name = 2130968576;
        public final static int menu_settings = 2130968577;

        public final static int update_title = 2130968578;
        public final static int update_url = 2130968579;
        public final static int update_name = 2130968580;
        public final static int update_force = 2130968581;
        public final static int update_tip_title = 2130968582;
        public final static int update_upornot = 2130968583;

        public final static int dn_downing = 2130968584;
        public final static int dn_waiting = 2130968585;
        
        public final static int ins_title = 2130968586;
        public final static int ins_btn_update = 2130968587;
        public final static int ins_btn_later = 2130968588;
    }

    /**
     * Define all menu related resource IDs.
     */
    public static final class menu {
        public static final int activity_vjmedia = 2131165184;
    }

    /**
     * Define all menu item related resource IDs.
     */
    public static final class id {
        public final static int menu_settings = 2131230755;
    }

    /**
     * Define all layout related resource IDs.
     */
    public static final class layout {
    	public static final int activity_versionupdate = 2130903043;
        public static final int activity_vjmedia = 2130903044;
    }

    /**
     * Style definition
     */
    public static final class style {
        public static final int AppBaseTheme = 2131034112;
        public static final int AppTheme = 2131034113;
    }
}
