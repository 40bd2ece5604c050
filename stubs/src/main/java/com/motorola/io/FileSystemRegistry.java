/*
 * Stand-in for the phone's com.motorola.io.FileSystemRegistry: the storage roots are the subfolders of the folder
 * that HostFileConnection serves (system property "uc.files.root", default ~/.ucweb/files).
 */
package com.motorola.io;

import java.io.File;

public class FileSystemRegistry {
    /** Root folder names as the phone gives them, e.g. "/c/", "/e/". */
    public static String[] listRoots() {
        File[] files = HostFileConnection.baseFolder().listFiles();
        java.util.Vector roots = new java.util.Vector();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                roots.addElement("/" + files[i].getName() + "/");
            }
        }
        String[] result = new String[roots.size()];
        roots.copyInto(result);
        java.util.Arrays.sort(result);
        return result;
    }
}
