package ru.gallara.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher=0x7f040006;

    public static int ic_launcher_foreground=0x7f040007;

    public static int ink_logo=0x7f040008;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;

    public static int ic_launcher_round=0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int account_back=0x7f090000;

    public static int account_button=0x7f090001;

    public static int account_current_password=0x7f090002;

    public static int account_new_password=0x7f090003;

    public static int account_password_saved=0x7f090004;

    public static int account_password_section=0x7f090005;

    public static int account_save_password=0x7f090006;

    public static int account_title=0x7f090007;

    public static int app_name=0x7f090009;

    public static int app_version_label=0x7f09000a;

    public static int back_to_login=0x7f09000b;

    public static int copied_to_clipboard=0x7f090015;

    public static int copy_button=0x7f090016;

    public static int email_hint=0x7f09001a;

    public static int first_name_hint=0x7f09001b;

    public static int full_name_hint=0x7f09001c;

    public static int home_greeting=0x7f09001d;

    public static int home_hint=0x7f09001e;

    public static int home_login_label=0x7f09001f;

    public static int last_name_hint=0x7f090022;

    public static int loading=0x7f090023;

    public static int login_brand=0x7f090024;

    public static int login_button=0x7f090025;

    public static int login_error_empty=0x7f090026;

    public static int login_hint=0x7f090027;

    public static int login_title=0x7f090028;

    public static int logo_content_description=0x7f090029;

    public static int logout_button=0x7f09002a;

    public static int password_confirm_hint=0x7f090066;

    public static int password_hint=0x7f090067;

    public static int patronymic_hint=0x7f090068;

    public static int personnel_number_hint=0x7f090069;

    public static int phone_hint=0x7f09006a;

    public static int register_already_registered=0x7f09006d;

    public static int register_button=0x7f09006e;

    public static int register_change_email_button=0x7f09006f;

    public static int register_confirm_button=0x7f090070;

    public static int register_department_label=0x7f090071;

    public static int register_email_question=0x7f090072;

    public static int register_email_title=0x7f090073;

    public static int register_email_warning_footer=0x7f090074;

    public static int register_enter_phone=0x7f090075;

    public static int register_enter_system=0x7f090076;

    public static int register_error_empty=0x7f090077;

    public static int register_error_password_mismatch=0x7f090078;

    public static int register_fio_error=0x7f090079;

    public static int register_fio_hint=0x7f09007a;

    public static int register_fio_title=0x7f09007b;

    public static int register_forgot_tab=0x7f09007c;

    public static int register_is_it_you=0x7f09007d;

    public static int register_login_label=0x7f09007e;

    public static int register_match_title=0x7f09007f;

    public static int register_no_button=0x7f090080;

    public static int register_not_found_message=0x7f090081;

    public static int register_not_you_message=0x7f090082;

    public static int register_password_label=0x7f090083;

    public static int register_personnel_help_footer=0x7f090084;

    public static int register_personnel_label=0x7f090085;

    public static int register_personnel_title=0x7f090086;

    public static int register_phone_help_footer=0x7f090087;

    public static int register_phone_title=0x7f090088;

    public static int register_position_label=0x7f090089;

    public static int register_success_hint=0x7f09008a;

    public static int register_success_title=0x7f09008b;

    public static int register_title=0x7f09008c;

    public static int register_yes_button=0x7f09008d;

    public static int test_system_button=0x7f090096;

    public static int testing_system_edit_password=0x7f090097;

    public static int testing_system_hint=0x7f090098;

    public static int testing_system_login_label=0x7f090099;

    public static int testing_system_password_label=0x7f09009a;

    public static int testing_system_password_too_short=0x7f09009b;

    public static int testing_system_save_password=0x7f09009c;

    public static int testing_system_title=0x7f09009d;

    public static int testing_system_toggle_password=0x7f09009e;

    public static int update_app_button=0x7f0900a1;

    public static int update_app_in_progress=0x7f0900a2;

    public static int update_app_install_pending=0x7f0900a3;

    public static int update_app_need_permission=0x7f0900a4;

    public static int update_app_opening_browser=0x7f0900a5;

    public static int update_app_restarting=0x7f0900a6;

    public static int update_app_up_to_date=0x7f0900a7;

    public static int update_notes_empty=0x7f0900a8;

    public static int update_notes_ok=0x7f0900a9;

    public static int update_notes_title=0x7f0900aa;

    private string() {}
  }

  public static final class style {
    public static int Theme_SPVT=0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f0c0000;

    private xml() {}
  }
}
