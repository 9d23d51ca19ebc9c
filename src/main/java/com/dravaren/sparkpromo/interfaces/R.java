package com.dravaren.sparkpromo.interfaces;

public final class R
{
    private R()
    {
    }

    public static final class mipmap
    {
        public static final int icon = 2131296256;
        public static final int notif_icon = 2131296259;

        private mipmap()
        {
        }
    }

    public static final class string
    {
        public static final int app_name = 2131427331;

        private string()
        {
        }
    }
}
