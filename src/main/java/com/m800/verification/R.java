package com.m800.verification;

/**
 * Resource mapping of this SDK.
 */
public final class R {
    public static final class string {
        public static final int no_configuration = 2131362033;
        public static final int no_verification_is_processing = 2131362037;
        public static final int connection_error = 2131361986;
        public static final int invalid_response = 2131362015;
        public static final int verification_timeout = 2131362074;
        public static final int invalid_access_number = 2131362013;
        public static final int missing_permission_read_phone_state = 2131362028;
        public static final int cannot_make_mooutgoingcall = 2131361976;
        public static final int missing_permission_call_phone = 2131362026;
        public static final int failed_validate_new_device = 2131361999;
        public static final int mo_call_timeout = 2131362029;
        public static final int missing_permission_internet = 2131362027;
        public static final int missing_permission_access_network_state = 2131362025;
        public static final int no_mobile_network = 2131362034;
        public static final int code_input_timeout = 2131361982;
        public static final int app_name = 2131361956;
        public static final int no_sim_card = 2131362036;
        public static final int cannot_get_access_number = 2131361975;
        public static final int dual_sim_not_available = 2131361987;
        public static final int phone_number_length_invalid = 2131362045;
        public static final int no_network = 2131362035;
        public static final int verification_in_progress = 2131362073;
        public static final int get_get_auth_token = 2131362001;
        public static final int invalid_country_call_code = 2131362014;
        public static final int m800_sdk_ivs_server_scheme = 2131362019;
        public static final int mt_call_timeout = 2131362030;
        public static final int m800_sdk_service_ip = 2131362020;
    }
}
