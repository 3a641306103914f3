package com.calbenix.ui;

public final class R {
    public static final class attr {
        public static final int alpha=0x7f010074;
        public static final int features=0x7f010077;
        public static final int max=0x7f01006f;
        public static final int min=0x7f01006e;
        public static final int minChars=0x7f010071;
        public static final int precision=0x7f010072;
        public static final int resolution=0x7f010070;
        public static final int spacer_size=0x7f010076;
        public static final int spacers=0x7f010075;
        public static final int value=0x7f010073;
    }
    public static final class id {
        public static final int abar=0x7f07004f;
        public static final int alphatxt=0x7f07004e;
        public static final int bbar=0x7f070047;
        public static final int bluetxt=0x7f070046;
        public static final int copybut=0x7f070051;
        public static final int flay=0x7f070041;
        public static final int gbar=0x7f070045;
        public static final int greentxt=0x7f070044;
        public static final int hbar=0x7f070049;
        public static final int huetxt=0x7f070048;
        public static final int num=0x7f07011c;
        public static final int okbut=0x7f070050;
        public static final int pastebut=0x7f070052;
        public static final int rbar=0x7f070043;
        public static final int redtxt=0x7f070042;
        public static final int sattxt=0x7f07004a;
        public static final int sbar=0x7f07004b;
        public static final int scrollView1=0x7f070040;
        public static final int txt=0x7f0700bd;
        public static final int vbar=0x7f07004d;
        public static final int valtxt=0x7f07004c;
    }
    public static final class layout {
        public static final int color_field=0x7f030019;
        public static final int slider_preference=0x7f030033;
    }
    public static final class string {
        public static final int _copy=0x7f0c0016;
        public static final int accept=0x7f0c000e;
        public static final int alpha_=0x7f0c0015;
        public static final int app_name=0x7f0c000d;
        public static final int blue_=0x7f0c0011;
        public static final int green_=0x7f0c0010;
        public static final int hue_=0x7f0c0012;
        public static final int paste=0x7f0c0017;
        public static final int red_=0x7f0c000f;
        public static final int sat_=0x7f0c0013;
        public static final int val_=0x7f0c0014;
    }
    public static final class style {
        public static final int Color_Element_Text=0x7f0d008c;
        public static final int Color_Swatch_Bg=0x7f0d008b;
        public static final int PureDialog=0x7f0d008d;
    }
    public static final class styleable {
        public static final int[] com_calbenix_ui_preference_ColorPreference = new int[] {
            0x7f010074
        };
        public static final int com_calbenix_ui_preference_ColorPreference_alpha = 0;
        public static final int[] com_calbenix_ui_preference_SliderPreference = new int[] {
            0x7f01006e,
            0x7f01006f,
            0x7f010070,
            0x7f010071,
            0x7f010072,
            0x7f010073
        };
        public static final int com_calbenix_ui_preference_SliderPreference_max = 1;
        public static final int com_calbenix_ui_preference_SliderPreference_min = 0;
        public static final int com_calbenix_ui_preference_SliderPreference_minChars = 3;
        public static final int com_calbenix_ui_preference_SliderPreference_precision = 4;
        public static final int com_calbenix_ui_preference_SliderPreference_resolution = 2;
        public static final int com_calbenix_ui_preference_SliderPreference_value = 5;
        public static final int[] com_calbenix_ui_widget_FormLayout = new int[] {
            0x7f010075,
            0x7f010076
        };
        public static final int com_calbenix_ui_widget_FormLayout_spacer_size = 1;
        public static final int com_calbenix_ui_widget_FormLayout_spacers = 0;
        public static final int[] com_calbenix_ui_widget_NumberSlider = new int[] {
            0x7f01006e,
            0x7f01006f,
            0x7f010070,
            0x7f010071,
            0x7f010072,
            0x7f010073
        };
        public static final int com_calbenix_ui_widget_NumberSlider_max = 1;
        public static final int com_calbenix_ui_widget_NumberSlider_min = 0;
        public static final int com_calbenix_ui_widget_NumberSlider_minChars = 3;
        public static final int com_calbenix_ui_widget_NumberSlider_precision = 4;
        public static final int com_calbenix_ui_widget_NumberSlider_resolution = 2;
        public static final int com_calbenix_ui_widget_NumberSlider_value = 5;
    };
}
