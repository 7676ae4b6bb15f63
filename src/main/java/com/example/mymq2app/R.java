package com.example.mymq2app;

public final class R {
    public static final class id {
        public static int debugScroll = 2131230840;
        public static int debugText = 2131230841;
        public static int gaugeChart = 2131230896;
        public static int mq2Label = 2131230968;
        public static int mq2Value = 2131230969;
        public static int rootLayout = 2131231037;
        public static int statusText = 2131231105;
        public static int title = 2131231141;
        public static int voltLabel = 2131231168;
        public static int voltValue = 2131231169;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class raw {
        public static int danger = 2131623936;

        private raw() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886080;

        private xml() {
        }
    }

    private R() {
    }
}
