/*
 * Wraps one native converter session whose handle is the shared state. open stores a nonzero
 * handle, each get method passes that handle plus caller-supplied bookform and import handles to a
 * native call and returns its string, and close releases the handle and sets it back to zero. The
 * get methods do not check the handle, so they pass zero when called before a successful open or
 * after close.
 */
package jp.co.dalvozo.mccimportepub;

class MCCConvMeCLtoV2
{
	static {
		// MCCImportEPUB loads the same two libraries; System.loadLibrary does nothing when the
		// same class loader has already loaded a library, so the repeat is harmless.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("mccimportepub");
    }

	/**
	 * Zero means no session; open and close read and reset this value to decide whether to act.
	 */
	private int	handle = 0;

	public final boolean open()
	{
		// On an instance that is already open, open returns false and keeps the existing handle.
		if( handle == 0 ) {
			handle = nativeOpen();
			if( handle != 0 ) {
				return true;
			}
		}
		return false;
	}

	public final void close()
	{
		if( handle != 0 ) {
			nativeClose(handle);
			handle = 0;
		}
	}

	public final String getViewSetting(int bookformHandle, int flag)
	{
		return nativeConvViewSetting(handle, bookformHandle, flag);
	}

	public final String getFormSetting(int bookformHandle)
	{
		return nativeConvFormSetting(handle, bookformHandle);
	}

	public final String getCompSetting(int bookformHandle)
	{
		return nativeConvCompSetting(handle, bookformHandle);
	}

	public final String getParagStyle(int importHandle, int bookformHandle)
	{
		return nativeConvParagStyle(handle, importHandle, bookformHandle);
	}

	public final String getCharStyle(int importHandle, int bookformHandle)
	{
		return nativeConvCharStyle(handle, importHandle, bookformHandle);
	}


	// native methods
	private native int nativeOpen();

	private native void nativeClose(int handle);

	private native String nativeConvViewSetting(int handle, int bookformHandle, int flag);
	private native String nativeConvFormSetting(int handle, int bookformHandle);
	private native String nativeConvCompSetting(int handle, int bookformHandle);
	private native String nativeConvParagStyle(int handle, int importHandle, int bookformHandle);
	private native String nativeConvCharStyle(int handle, int importHandle, int bookformHandle);
}
