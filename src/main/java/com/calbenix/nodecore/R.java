package com.calbenix.nodecore;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020066;
        public static final int imgload=0x7f020068;
        public static final int noimg=0x7f020072;
    }
    public static final class raw {
        public static final int shapes_basicplus=0x7f060000;
        public static final int shapes_flowchart=0x7f060001;
        public static final int shapes_logic=0x7f060002;
        public static final int styles_block=0x7f060003;
        public static final int styles_empty=0x7f060004;
        public static final int styles_flowchart=0x7f060005;
        public static final int styles_logic=0x7f060006;
        public static final int styles_mindmap=0x7f060007;
        public static final int styles_venn=0x7f060008;
    }
    public static final class string {
        public static final int _default=0x7f0c001e;
        public static final int app_name=0x7f0c000d;
        public static final int embed_set=0x7f0c0019;
        public static final int missing_nodes=0x7f0c001d;
        public static final int multiple_roots=0x7f0c001c;
        public static final int node=0x7f0c0018;
        public static final int nothing_yet=0x7f0c001b;
        public static final int rarr=0x7f0c001a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0d008e;
        public static final int AppTheme=0x7f0d008f;
    }
}
