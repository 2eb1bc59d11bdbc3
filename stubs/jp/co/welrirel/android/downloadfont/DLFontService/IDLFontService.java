/*
 * Stand-in (stubs/): the AIDL interface of the device's download-font service, another app that
 * can't be had here. It holds only the calls that DLFontInstallerActivity makes, and its Stub
 * serves a binder of this process (DLFontStandInService), so it needs no Parcel proxy.
 */
package jp.co.welrirel.android.downloadfont.DLFontService;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDLFontService extends IInterface {

	boolean open() throws RemoteException;

	void close() throws RemoteException;

	boolean addFontStart(DLFontPackageInfo info) throws RemoteException;

	int getAddFontDivUnitSize() throws RemoteException;

	boolean addFontCurrent(DLFontPackageInfo info, byte[] data) throws RemoteException;

	boolean addFontEnd(DLFontPackageInfo info, byte[] key) throws RemoteException;

	/**
	 * binder side of the interface
	 */
	public static abstract class Stub extends Binder implements IDLFontService {

		private static final String DESCRIPTOR = "jp.co.welrirel.android.downloadfont.DLFontService.IDLFontService";

		public Stub() { attachInterface(this, DESCRIPTOR); }

		/**
		 * A binder from another process gives null here, unlike generated AIDL stubs, which wrap
		 * it in a Proxy.
		 */
		public static IDLFontService asInterface(IBinder obj) {
			if (null == obj) return null;
			return (IDLFontService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() { return this; }
	}
}
