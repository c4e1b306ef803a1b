/*
 * Gives one shared object through which Java calls the native jpttsapi text-to-speech library.
 * Each jptts method passes its arguments unchanged to the matching native method and returns that
 * method's int result. The static block loads the library when the class is initialized, before
 * any native call can run.
 */
package net.lanrorio.jptts;

public class TTSWrapper
{
	/**
	 * Created lazily under lock by getInstance.
	 */
	static TTSWrapper instance = null;
	static Object lock = new Object();
	
	private TTSWrapper() {}

	public static TTSWrapper getInstance() {
		// Locking makes concurrent first calls create only one instance; later calls still take
		// the lock before returning it.
		synchronized (lock) {
			if (instance == null) {
				instance = new TTSWrapper();
			}
		}
		return instance;
	}

	public int jpttsInit(int jel, byte[] ctrlFile) {
		return jniInit( jel, ctrlFile );
	}

	public int jpttsLingProsProc(byte[] mecI) {
		return jniLingProsProc( mecI );
	}

	public int jpttsWaveProc(short[] wave) {
		return jniWaveProc( wave );
	}

	public int jpttsClose() {
		return jniClose();
	}

	public int jpttsIsWaveEnd() {
		return jniIsWaveEnd();
	}

	public int jpttsSetProsParam(double pUValue, double pMValue,
			double pLValue) {
		return jniSetProsParam( pUValue, pMValue, pLValue );
	}

	public int jpttsSetPauseLen(int pauseLen) {
		return jniSetPauseLen( pauseLen );
	}

	public int jpttsSetUserDict(byte[] userDict) {
		return jniSetUserDict( userDict );
	}

	public int jpttsSetLingMode(int lingModeValue) {
		return jniSetLingMode( lingModeValue );
	}

	public int jpttsGetTotalWaveLength() {
		return jniGetTotalWaveLength();
	}

	public int jpttsGetErrInf(byte[] errInfo) {
		return jniGetErrInf(errInfo);
	}

    /**
     * Implemented in the library loaded below; calling any of these fails if that library lacks a
     * matching symbol.
     */
    public native int jniInit( int jel, byte[] ctrlFile );

    public native int jniLingProsProc( byte[] mecI );

    public native int jniWaveProc( short[] wave );

    public native int jniClose();

    public native int jniIsWaveEnd();

    public native int jniSetProsParam( double pUValue, double pMValue, double pLValue );

    public native int jniSetPauseLen( int pauseLen );

    public native int jniSetUserDict( byte[] userDict );

    public native int jniSetLingMode( int lingModeValue );

    public native int jniGetTotalWaveLength();

    public native int jniGetErrInf(byte[] errInfo);


    static {
        // Resolves the platform-specific library file name and throws UnsatisfiedLinkError if it
        // cannot be found.
        System.loadLibrary("jpttsapi");
    }
}
