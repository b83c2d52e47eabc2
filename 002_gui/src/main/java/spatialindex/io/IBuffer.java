package spatialindex.io;

/**
 * A storage manager that keeps some pages of another one in memory.
 */
public interface IBuffer extends IStorageManager {
}
