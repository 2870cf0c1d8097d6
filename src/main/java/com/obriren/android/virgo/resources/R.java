package com.obriren.android.virgo.resources;

public final class R {
    private R() {
        // util
    }




    public static final class xml{
        public static final int file_paths=0x7f0d0000;
        private xml(){
        }
    }

    public static final class drawable{
        public static final int ic_stat_notlfy = 0x7f040019;
        private drawable() {
            // util
        }
    }

}
