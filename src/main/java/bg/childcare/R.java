package bg.childcare;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher_owl = 0x7f0b0000;
  }

  public static final class plurals {
    private plurals() {}

    public static int task_remaining = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e0008;

    public static int app_name_pilot = 0x7f0e0009;

    public static int accessibility_disclosure_message = 0x7f0e0002;

    public static int accessibility_disclosure_title = 0x7f0e0003;

    public static int accessibility_disclosure_accept = 0x7f0e0000;

    public static int accessibility_disclosure_decline = 0x7f0e0001;

    public static int blocking_setup_disclosure = 0x7f0e000e;

    public static int parent_unlock_message = 0x7f0e0077;

    public static int forgot_parent_pin = 0x7f0e002f;

    public static int parent_restore = 0x7f0e0074;

    public static int parent_restore_description = 0x7f0e0075;

    public static int recovery_code_instructions = 0x7f0e0088;

    public static int invalid_parent_pin = 0x7f0e0034;

    public static int night_until_message = 0x7f0e0071;

    public static int blocking_setup_status = 0x7f0e000f;

    public static int accessibility_setup_failed = 0x7f0e0004;

    public static int app_blocking_description = 0x7f0e0006;

    public static int blocking_battery_instructions = 0x7f0e000a;

    public static int settings_contact_label_invalid = 0x7f0e008d;

    public static int settings_phone_invalid = 0x7f0e008e;

    public static int settings_pin_invalid = 0x7f0e008f;

    public static int settings_pin_mismatch = 0x7f0e0090;

    public static int blocking_disable_with_pin = 0x7f0e000b;

    public static int blocking_good_night_until = 0x7f0e000c;

    public static int settings_save_failed = 0x7f0e0091;

    public static int public_documents_title = 0x7f0e007f;

    public static int public_documents_url = 0x7f0e0080;

    public static int app_blocking_label = 0x7f0e0007;

    public static int home_title = 0x7f0e0031;

    public static int parent_settings = 0x7f0e0076;

    public static int public_offer_terms_title = 0x7f0e0081;

    public static int public_offer_terms_url = 0x7f0e0082;

    public static int public_privacy_title = 0x7f0e0083;

    public static int public_privacy_url = 0x7f0e0084;

    public static int public_deletion_title = 0x7f0e007c;

    public static int public_deletion_url = 0x7f0e007d;

    public static int public_document_open_in_browser = 0x7f0e007e;

    public static int permission_enabled_label = 0x7f0e0079;

    public static int permission_disabled_label = 0x7f0e0078;

    public static int pool_unavailable_with_emergency = 0x7f0e007b;

    public static int pool_unavailable_parent_explanation = 0x7f0e007a;

    public static int subject_math_label = 0x7f0e0099;

    public static int subject_bel_label = 0x7f0e0098;

    public static int solve_task = 0x7f0e0093;

    public static int task_answer_required = 0x7f0e009c;

    public static int task_progress = 0x7f0e009e;

    public static int task_context_label = 0x7f0e009d;

    public static int no_content_button = 0x7f0e0072;

    public static int session_summary = 0x7f0e008c;

    public static int show_next_hint = 0x7f0e0092;

    public static int next_hint = 0x7f0e006f;

    public static int home_artwork_description = 0x7f0e0030;

    public static int night_schedule_explanation = 0x7f0e0070;

    public static int safe_fallback = 0x7f0e0089;

    public static int selected_school_weeks = 0x7f0e008b;

    public static int wrong_answer_extra_tasks = 0x7f0e00a2;

    public static int blocking_invalid_pin = 0x7f0e000d;

    public static int blocking_volume_exit_instructions = 0x7f0e0010;

    public static int public_trial_page_url = 0x7f0e0085;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110001;

    public static int data_extraction_rules = 0x7f110003;

    public static int device_admin_receiver = 0x7f110004;

    public static int app_blocking_service = 0x7f110000;
  }

  public static final class drawable {
    private drawable() {}

    public static int brand_owl = 0x7f070000;

    public static int owl_success_poster = 0x7f070037;

    public static int wizard_premium_poster = 0x7f07003f;

    public static int helper_dragon_pout = 0x7f07001e;

    public static int owl_wrong_poster = 0x7f070038;

    public static int wizard_wrong_poster = 0x7f070040;

    public static int helper_owl = 0x7f07001f;

    public static int witch_wrong_poster = 0x7f07003e;

    public static int launcher_owl_foreground = 0x7f070028;

    public static int helper_dragon = 0x7f070017;

    public static int helper_dragon_frame_01 = 0x7f070018;

    public static int helper_dragon_frame_02 = 0x7f070019;

    public static int home_background_temporary = 0x7f070021;

    public static int helper_dragon_frame_06 = 0x7f07001d;

    public static int helper_dragon_frame_04 = 0x7f07001b;

    public static int helper_dragon_frame_05 = 0x7f07001c;

    public static int helper_dragon_frame_03 = 0x7f07001a;

    public static int good_night_cradle = 0x7f070014;

    public static int helper_pencil = 0x7f070020;

    public static int owl_home = 0x7f070036;

    public static int witch_approved_poster = 0x7f07003d;

    public static int pencil_lesson_wink = 0x7f07003b;

    public static int pencil_lesson_pointing = 0x7f070039;

    public static int pencil_lesson_wooden_v3 = 0x7f07003c;

    public static int pencil_lesson_thumbs_up = 0x7f07003a;
  }

  public static final class bool {
    private bool() {}

    public static int show_public_offer_terms = 0x7f040000;
  }

  public static final class style {
    private style() {}

    public static int Theme_Childcare = 0x7f0f000a;
  }

  public static final class raw {
    private raw() {}

    public static int owl_hint_transparent = 0x7f0d0002;

    public static int owl_hint_voice = 0x7f0d0003;

    public static int owl_success_transparent = 0x7f0d0004;

    public static int owl_success_voice = 0x7f0d0005;

    public static int witch_success_voice = 0x7f0d0009;

    public static int owl_wrong_transparent = 0x7f0d0006;

    public static int owl_wrong_voice = 0x7f0d0007;

    public static int witch_success_transparent = 0x7f0d0008;

    public static int witch_wrong_transparent = 0x7f0d000a;

    public static int witch_wrong_voice = 0x7f0d000b;

    public static int wizard_success_transparent = 0x7f0d000c;

    public static int wizard_success_voice = 0x7f0d000d;

    public static int wizard_wrong_transparent = 0x7f0d000e;

    public static int wizard_wrong_voice = 0x7f0d000f;
  }
}
