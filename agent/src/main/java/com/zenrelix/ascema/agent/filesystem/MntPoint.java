package com.zenrelix.ascema.agent.filesystem;

import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.List;

public class MntPoint {

    /**
     * Holds one mount entry; its fields follow the C mntent names but are filled from NIO
     * FileStore data.
     */
    public static class mntent {
        public String mnt_dir;
        public String mnt_type;

        public mntent() {
        }

        public mntent(String dir, String type) {
            this.mnt_dir = dir;
            this.mnt_type = type;
        }

        @Override
        public String toString() {
            return "mntent{" +
                    "mnt_dir=" + mnt_dir +
                    ", mnt_type=" + mnt_type +
                    '}';
        }
    }

    public static List<mntent>  getMounts() {
        List<mntent> ret = new ArrayList<>();
        for (FileStore store: FileSystems.getDefault().getFileStores()) {
            // FileStore.name() is the store name, such as a device, and not always the directory
            // it is mounted on, so the directory is taken from the "dir (name)" description when present.
            String name = store.name();
            String type = store.type();
            String desc = store.toString();
            String suffix = " (" + name + ")";
            String dir = desc.endsWith(suffix) ? desc.substring(0, desc.length() - suffix.length()) : name;
            ret.add(new mntent(dir, type));
        }
        return ret;
    }
}
