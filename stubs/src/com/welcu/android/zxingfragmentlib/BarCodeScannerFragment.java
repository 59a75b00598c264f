// Stand-in for the zxing camera scanner fragment: no camera is opened here. A preview frame handed
// to decodeFrame (luminance plane first, as the camera delivers NV21/YUV frames) is decoded with
// zxing core, and a found code goes to the result callback as a scanned one would.
package com.welcu.android.zxingfragmentlib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class BarCodeScannerFragment extends Fragment {

    public interface IResultCallback {
        void result(Result result);
    }

    private IResultCallback mCallBack;

    public void setmCallBack(IResultCallback callBack) {
        mCallBack = callBack;
    }

    /** Without a camera there is no torch to switch. */
    public void setTorch(boolean on) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Decodes one frame; a code found in it is passed to the callback. */
    public void decodeFrame(byte[] yuv, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException noCode) {
            return;
        }
        if (mCallBack != null) {
            mCallBack.result(result);
        }
    }
}
