// Stands in for Luban's OnCompressListener: told when compressing starts and, once per source, of the
// file that results or the error.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
