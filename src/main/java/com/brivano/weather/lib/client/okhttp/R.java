package com.brivano.weather.lib.client.okhttp;

public final class R {
  public static final class string {
    public static final int app_name=0x7f080078;
    public static final int weather_text_000=0x7f080079;
    public static final int weather_text_001=0x7f08007a;
    public static final int weather_text_002=0x7f08007b;
    public static final int weather_text_003=0x7f08007c;
    public static final int weather_text_004=0x7f08007d;
    public static final int weather_text_005=0x7f08007e;
    public static final int weather_text_006=0x7f08007f;
    public static final int weather_text_007=0x7f080080;
    public static final int weather_text_008=0x7f080081;
    public static final int weather_text_009=0x7f080082;
    public static final int weather_text_010=0x7f080083;
    public static final int weather_text_011=0x7f080084;
    public static final int weather_text_012=0x7f080085;
    public static final int weather_text_013=0x7f080086;
    public static final int weather_text_014=0x7f080087;
    public static final int weather_text_015=0x7f080088;
    public static final int weather_text_016=0x7f080089;
    public static final int weather_text_017=0x7f08008a;
    public static final int weather_text_018=0x7f08008b;
    public static final int weather_text_019=0x7f08008c;
    public static final int weather_text_020=0x7f08008d;
    public static final int weather_text_021=0x7f08008e;
    public static final int weather_text_022=0x7f08008f;
    public static final int weather_text_023=0x7f080090;
    public static final int weather_text_024=0x7f080091;
    public static final int weather_text_025=0x7f080092;
    public static final int weather_text_026=0x7f080093;
    public static final int weather_text_027=0x7f080094;
    public static final int weather_text_028=0x7f080095;
    public static final int weather_text_029=0x7f080096;
    public static final int weather_text_030=0x7f080097;
    public static final int weather_text_031=0x7f080098;
    public static final int weather_text_032=0x7f080099;
    public static final int weather_text_033=0x7f08009a;
    public static final int weather_text_034=0x7f08009b;
    public static final int weather_text_035=0x7f08009c;
    public static final int weather_text_036=0x7f08009d;
    public static final int weather_text_037=0x7f08009e;
    public static final int weather_text_038=0x7f08009f;
    public static final int weather_text_039=0x7f0800a0;
    public static final int weather_text_040=0x7f0800a1;
    public static final int weather_text_041=0x7f0800a2;
    public static final int weather_text_042=0x7f0800a3;
    public static final int weather_text_044=0x7f0800a4;
    public static final int weather_text_045=0x7f0800a5;
    public static final int weather_text_046=0x7f0800a6;
    public static final int weather_text_047=0x7f0800a7;
    public static final int weather_text_1000=0x7f0800a8;
  }
}
