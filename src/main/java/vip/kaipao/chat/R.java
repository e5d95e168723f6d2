package vip.kaipao.chat;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_bg = 0x7f050035;
  }

  public static final class drawable {
    private drawable() {}

    public static int guide_other_perms = 0x7f070057;
    public static int ic_notify = 0x7f07005e;
    public static int ic_stat = 0x7f07005f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class raw {
    private raw() {}

    public static int msg = 0x7f0d0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_Kaipao = 0x7f0f010a;
    public static int Theme_Kaipao_Popup = 0x7f0f010b;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110000;
  }
}
