package spatialindex.io;

/**
 * Keeps pages of bytes by id. Storing under NEW_PAGE makes a page and returns its id.
 */
public interface IStorageManager {
	public static final int NEW_PAGE = -1;

	public byte[] loadByteArray(int page);

	public int storeByteArray(int page, byte[] data);

	public void deleteByteArray(int page);

	public void flush();
}
