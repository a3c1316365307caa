package com.lanrorex.androideraser.shredder.search.data.devices;

import android.content.Context;
import android.os.Environment;

import com.lanrorex.androideraser.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists the storage volumes: the primary external storage as Environment reports it, then every
 * removable volume the system has mounted under /storage, as /proc/mounts reports them.
 */
public class StorageUtils {

    public static class StorageInfo {
        public final String path;
        public final boolean readonly;
        public final boolean removable;
        /**
         * Position among the removable volumes, starting at 1; 0 for a volume that is not removable.
         */
        public final int number;

        StorageInfo(String path, boolean readonly, boolean removable, int number) {
            this.path = path;
            this.readonly = readonly;
            this.removable = removable;
            this.number = number;
        }

        public String getPath() {
            return path;
        }

        /**
         * The internal storage title, or the SD card title; from the second removable volume on
         * the title ends with its number.
         */
        public String getDisplayName(Context context) {
            if (!removable) return context.getString(R.string.internal_storage);
            return number > 1 ? context.getString(R.string.sd_card) + " " + number : context.getString(R.string.sd_card);
        }
    }

    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<>();

        String primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        boolean primaryRemovable = Environment.isExternalStorageRemovable();
        int number = primaryRemovable ? 1 : 0;
        list.add(new StorageInfo(primaryPath, Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()), primaryRemovable, number));

        // mount point -> read-only; one entry per mount point, in the order the system lists them
        LinkedHashMap<String, Boolean> volumes = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length < 4) continue;

                String mountPoint = fields[1];
                if (!mountPoint.startsWith("/storage/") || mountPoint.startsWith("/storage/emulated")
                        || mountPoint.startsWith("/storage/self") || mountPoint.equals(primaryPath)) continue;

                volumes.put(mountPoint, Arrays.asList(fields[3].split(",")).contains("ro"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (String mountPoint : volumes.keySet()) {
            list.add(new StorageInfo(mountPoint, volumes.get(mountPoint), true, ++number));
        }

        return list;
    }
}
