package com.m800.verification;

public final class R {
    private R() {

    }

    public static final class string {
        private string() {

        }

        public static final int app_name;

        public static final int cannot_get_access_number;

        public static final int cannot_make_mooutgoingcall;

        public static final int code_input_timeout;

        public static final int connection_error;

        public static final int dual_sim_not_available;

        public static final int failed_validate_new_device;

        public static final int invalid_access_number;

        public static final int invalid_country_call_code;

        public static final int invalid_response;

        public static final int missing_permission_access_network_state;

        public static final int missing_permission_call_phone;

        public static final int missing_permission_internet;

        public static final int missing_permission_read_phone_state;

        public static final int mt_call_timeout;

        public static final int no_mobile_network;

        public static final int no_network;

        public static final int no_sim_card;

        public static final int phone_number_length_invalid;

        public static final int verification_in_progress;

        public static final int get_get_auth_token = 2131297406;
        public static final int m800_sdk_ivs_server_scheme = 2131297418;
        public static final int mo_call_timeout = 2131297425;
        public static final int no_configuration = 2131297428;
        public static final int no_verification_is_processing = 2131297432;
        public static final int verification_timeout = 2131297455;
        public static final int m800_sdk_service_ip = 2131297419;

        static {
            app_name = 2131297302;
            cannot_get_access_number = 2131297309;
            cannot_make_mooutgoingcall = 2131297310;
            code_input_timeout = 2131297322;
            connection_error = 2131297341;
            dual_sim_not_available = 2131297353;
            failed_validate_new_device = 2131297399;
            invalid_access_number = 2131297414;
            invalid_country_call_code = 2131297415;
            invalid_response = 2131297416;
            missing_permission_access_network_state = 2131297421;
            missing_permission_call_phone = 2131297422;
            missing_permission_internet = 2131297423;
            missing_permission_read_phone_state = 2131297424;
            mt_call_timeout = 2131297426;
            no_mobile_network = 2131297429;
            no_network = 2131297430;
            no_sim_card = 2131297431;
            phone_number_length_invalid = 2131297443;
            verification_in_progress = 2131297454;
        }
    }
}
