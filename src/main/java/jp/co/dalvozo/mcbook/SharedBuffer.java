/*
 * Process-wide singleton, created on first use, that hands out one reusable int array for
 * rasterizing.
 */
package jp.co.dalvozo.mcbook;

public class SharedBuffer
{
	private static SharedBuffer instance = null;

	private int[] rasterizeBuffer = null;

	public static SharedBuffer getInstance()
	{
		if (SharedBuffer.instance == null)
		{
			SharedBuffer.instance = new SharedBuffer();
		}
		return SharedBuffer.instance;
	}

	public int[] getRasterizeBuffer(int length)
	{
		// The array is replaced only when a larger length is requested. Asking for 100 and then 50
		// returns the same 100-element array, so callers must use their own length and must not
		// expect cleared contents.
		if (this.rasterizeBuffer == null || this.rasterizeBuffer.length < length)
		{
			this.rasterizeBuffer = null;
			this.rasterizeBuffer = new int[length];
		}

		return this.rasterizeBuffer;
	}
}
