// Stands in for Luban's CompressionPredicate: says whether a source path is to be compressed.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
