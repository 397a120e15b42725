/*
 * Stand-in for a root-shell library: root is available when an "su" binary is on the PATH, and a
 * command runs as root through "su -c".
 */
package com.root.shell;

import java.io.File;
import java.io.InputStream;

public class RootShell {

    private static final RootShell INSTANCE = new RootShell();

    public static RootShell getInstance() {
        return INSTANCE;
    }

    /** An "su" file exists in one of the PATH's folders. */
    public boolean isRootAvailable() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(File.pathSeparator)) {
            if (!dir.isEmpty() && new File(dir, "su").isFile()) {
                return true;
            }
        }
        return false;
    }

    /** Runs cmd as root: 1 when "su -c cmd" exits 0, 0 when it exits otherwise, -1 when it cannot run. */
    public int runCommand(String cmd) {
        if (!isRootAvailable()) {
            return -1;
        }
        try {
            Process p = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start();
            p.getOutputStream().close();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[1024];
            while (in.read(buf) != -1) {
                // drain the output so the command cannot block on a full pipe
            }
            return p.waitFor() == 0 ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
