/*
 * Stand-in for the lorrevel.vfile library (the maker's virtual file system, not served by any
 * registry): only the members this project calls, written from its callers.
 */
package lorrevel.vfile;

import java.util.List;

/**
 * A folder listing that stays valid for a while after it is made.
 */
public class CachedFolder {
    private static final long VALID_MSEC = 10000;

    private final List<VirtualFile> list;
    private final long created = System.currentTimeMillis();

    public CachedFolder(List<VirtualFile> list) {
        this.list = list;
    }

    public boolean isValid() {
        return System.currentTimeMillis() - created < VALID_MSEC;
    }

    public List<VirtualFile> getList() {
        return list;
    }

    /**
     * The entry with that name, or null.
     */
    public VirtualFile get(String name) {
        for (VirtualFile vf : list) {
            if (vf.getName().equals(name))
                return vf;
        }
        return null;
    }
}
