/*
 * Dialog that opens the default camera, shows a preview and repeatedly tries to read a 1-D
 * barcode, reporting through BarcodeDetector. onShow opens the camera, starts the preview and
 * posts message -1. focusHandler turns that message into autoFocus, and a successful focus asks
 * for one preview frame. onPreviewFrame turns the NV21 frame into a rotated Bitmap, passes it to
 * OnShot and decodes it. An accepted result dismisses the dialog; otherwise a new focus cycle is
 * scheduled one second later. onDismiss stops that loop and releases the camera, so each show
 * reopens it.
 */
package com.brivozo.webapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.brivozo.util.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

public final class CameraDialog extends Dialog 
					implements 
						Camera.AutoFocusCallback,
						Camera.PreviewCallback,
						DialogInterface.OnShowListener,
						DialogInterface.OnDismissListener,
						DialogInterface.OnCancelListener
{
	/**
	 * OnDetected gets a barcode with a null error, or a null barcode with a message for errors and
	 * cancel. Returning true closes the dialog on decode or format-error paths; its return is
	 * ignored on cancel and on open failures.
	 */
	public interface BarcodeDetector
	{
		/**
		 * 条码检测到后调用
		 * @param barcode
		 * @param err
		 * @return 是否接收扫描结果
		 */
		boolean OnDetected(String barcode,String err);
		
		/**
		 * Receives every captured frame, already rotated, before decoding is tried.
		 */
		void OnShot(Bitmap bitmap);
	}
	
	@SuppressWarnings("deprecation")
	private Camera camera;
	private Button takePhotoButton;
	private Button cancelButton;
	private SurfaceView previewSurface;
	private MultiFormatOneDReader reader;
	private BarcodeDetector detector;
	
	@SuppressWarnings("deprecation")
	private Size chooseBestSize(List<Size> sizes,int width)
	{
		// Requires an open camera, because the seed Size is built through the camera instance.
		Size result = camera.new Size(0,0);
		StringBuilder sizeList = new StringBuilder("Size List: ");
		
		for (Size size:sizes)
		{
			if (size.width <= width && size.width > result.width)
				result = size;
			if (size.width == result.width && size.height < result.height)
				result = size;
			
			sizeList.append("W,H:" + size.width + "," + size.height + " ");
		}
		
		System.out.println(sizeList);
		
		return result;
	}
		
	/**
	 * Builds a vertical layout of the preview surface above a button row. Both buttons are created
	 * but hidden. previewSurface is kept for openCamera and onShow.
	 */
	private View buildLayout(Context context)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		previewSurface = new SurfaceView(context);
		
		LinearLayout layBtn = new LinearLayout(context);
		layBtn.setOrientation(LinearLayout.HORIZONTAL);
		layBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		takePhotoButton = new Button(context);
		cancelButton = new Button(context);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
		
		takePhotoButton.setLayoutParams(params);
		cancelButton.setLayoutParams(params);
		
		takePhotoButton.setText("拍照");
		cancelButton.setText("取消");
		
		takePhotoButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		
		layBtn.addView(takePhotoButton);
		layBtn.addView(cancelButton);		
		
		layout.addView(previewSurface);
		layout.addView(layBtn);
		
		return layout;
	}
	
	/**
	 * Returns null when no barcode is found. A FormatException propagates, and onPreviewFrame
	 * reports it as an unsupported format.
	 */
	private String decodeBarcode(LuminanceSource source) throws FormatException
	{				
		Logger.i("JFA->CAM","decodeBarcode.");
		
		try
		{
			HybridBinarizer binarizer = new HybridBinarizer(source);
			BinaryBitmap bitmap = new BinaryBitmap(binarizer);	
			Result result = reader.decode(bitmap);
			
			return result.getText();
		}
		catch(NotFoundException e)
		{
			Logger.i("JFA->CAM","No Barcode Found!");
		}
		
		return null;
	}
	
	@SuppressWarnings("deprecation")
	private void openCamera()
	{
		// With no camera the field stays null, and onShow skips the preview.
		if (Camera.getNumberOfCameras() == 0) return;
		
		camera = Camera.open();
		if (camera == null)
			return;
	
		Parameters params = camera.getParameters();
		
		// The dialog's decor width is the target width for both size choices.
		int width = getWindow().getDecorView().getWidth();
		Size size = params.getPreviewSize();
		List<Size> sizes = params.getSupportedPreviewSizes();
		
		//clear supported size list
		for (Iterator<Size> iter = sizes.iterator();iter.hasNext();)
		{
			size = iter.next();
			params.setPreviewSize(size.width, size.height);
			try
			{
				camera.setParameters(params);
			}
			catch(RuntimeException ex)
			{
				iter.remove();
				Logger.i("JFA->CAM", "Unsupported Preview Size:%d,%d",size.width,size.height);
			}
		}
				
		// If every size was rejected, params keep the last size tried.
		if (sizes.isEmpty() == false)
		{			
			size = chooseBestSize(sizes, width);
			params.setPreviewSize(size.width, size.height);
		}
		
		// The preview-size list is fetched again and probed the same way, this time as picture
		// sizes.
		sizes = params.getSupportedPreviewSizes();
		
		//clear supported size list
		for (Iterator<Size> iter = sizes.iterator();iter.hasNext();)
		{
			size = iter.next();
			params.setPictureSize(size.width, size.height);
			try
			{
				camera.setParameters(params);
			}
			catch(RuntimeException ex)
			{
				iter.remove();
				Logger.i("JFA->CAM", "Unsupported Picture Size:%d,%d",size.width,size.height);
			}
		}
				
		if (sizes.isEmpty() == false)
		{			
			size = chooseBestSize(sizes, width);
			params.setPictureSize(size.width, size.height);
		}
		
		try 
		{
			// A failure here is only printed; the camera keeps what it last accepted.
			camera.setParameters(params);
		}
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
		
		// The surface is sized in pixels to the preview size the camera actually reports after all
		// the settings.
		size = camera.getParameters().getPreviewSize();
		
		LayoutParams layoutParams = previewSurface.getLayoutParams();
		layoutParams.width = size.width;
		layoutParams.height = size.height;		
	}
	
	@SuppressWarnings("deprecation")
	private Handler focusHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case -1:
				Logger.i("JFA->CAM", "Start Focus.");
				camera.autoFocus(CameraDialog.this);
			}
		}						
	};
		
	@SuppressWarnings("deprecation")
	public CameraDialog(Context context) 
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);			
		
		// A touch outside cancels the dialog: onCancel reports it, then onDismiss releases the
		// camera.
		setCanceledOnTouchOutside(true);
		setOnCancelListener(this);
		setOnShowListener(this);
		setOnDismissListener(this);		

		setContentView(buildLayout(context));
		// The 1-D reader is built with no hints.
		reader = new MultiFormatOneDReader(null);
	}
	

	/**
	 * 设置条码检测监听器
	 * @param detector
	 */
	public void setBarcodeDetector(BarcodeDetector detector)
	{
		this.detector = detector;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) 
	{
		Logger.i("JFA->CAM","Preview Frame Called.");		
		
		try
		{	
			if (data == null)
			{
				Logger.w("JFA->CAM","Preview Frame Data Null.");
				return;
			}
			
			Size size = camera.getParameters().getPreviewSize();
			
			// The preview buffer is read as NV21. It goes through a quality-100 JPEG in the
			// private file tmp.jpeg, overwritten on each frame, and is read back to get a Bitmap.
			YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
			FileOutputStream out = getContext().openFileOutput("tmp.jpeg",Context.MODE_PRIVATE);
			image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, out);
			out.close();
			
			FileInputStream in = getContext().openFileInput("tmp.jpeg");
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			
			Matrix matrix = new Matrix();
			// The 90° rotation matches setDisplayOrientation(90). A 640x480 frame becomes a
			// 480x640 bitmap.
			matrix.postRotate(90);
			
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, size.width, size.height, matrix, true);
			
			if (detector != null)
			{
				detector.OnShot(bitmap);
			}					
									
			// The ARGB pixels feed an RGBLuminanceSource of the rotated size.
			int intArray[] = new int[bitmap.getWidth() * bitmap.getHeight()];
		            		
			bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

			String result = decodeBarcode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray));
			
			// The dialog closes only when the detector accepts the result. A rejected result or no
			// barcode continues the loop.
			if (result != null && detector != null && detector.OnDetected(result,null))
			{
				Logger.i("JFA->CAM","Preview Decode Success.");
				
				dismiss();
				return;
			}
			
			// Preview callbacks are one-shot, so each new frame needs a new focus cycle, one
			// second later.
			focusHandler.sendEmptyMessageDelayed(-1, 1000);
			return;
		}
		catch (FormatException e) 
		{
			Logger.e("JFA->CAM","Preview Frame Exception:" + e.getMessage());
			e.printStackTrace();
			
			// With no detector, or when the detector returns true, the dialog closes. On false,
			// control reaches the retry at the end of the method.
			if (detector == null || detector.OnDetected(null, "错误:不支持的条形码格式!") )
			{
				dismiss();
				return;
			}
		}
		catch(Exception e)
		{
			Logger.e("JFA->CAM","Preview Frame Exception:" + e.getMessage());
			e.printStackTrace();
			
			if (detector == null || detector.OnDetected(null, "错误:解码出现异常,请重试.") )
			{
				dismiss();
				return;
			}
		}
		
		focusHandler.sendEmptyMessageDelayed(-1, 1000);
	}

	@Override
	public void onCancel(DialogInterface dialog) 
	{
		// The return value is ignored here because the dialog is already closing.
		if (detector != null)
			detector.OnDetected(null, "扫描请求取消!");
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) 
	{
		try 
		{
			if (success)
			{
				Logger.i("JFA->CAM","onAutoFocus() success.");
				
				// One-shot: only the next preview frame is delivered to onPreviewFrame.
				camera.setOneShotPreviewCallback(this);
			}			
			else
			{
				// A failed focus retries after one second, without grabbing a frame.
				focusHandler.sendEmptyMessageDelayed(-1, 1000);
				
				Logger.w("JFA->CAM","onAutoFocus() falied.");
			}
		} 
		catch (Exception e) 
		{
			Logger.e("JFA->CAM","onAutoFocus() exception:" + e.getMessage());
			
			e.printStackTrace();
				
			dismiss();				
		}		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		Logger.i("JFA->CAM","dlg dismiss.");
		
		// Removes pending focus requests so the handler never calls autoFocus on a released or
		// null camera.
		focusHandler.removeMessages(-1);
		
		if (camera != null)
		{
			// The preview stops and the callback is cleared before release. Nulling the field
			// makes the next show reopen the camera.
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onShow(DialogInterface dialog) 
	{
		Logger.i("JFA->CAM","dlg show.");
			
		try 
		{
			// The camera is opened only if none is held, so a dialog shown again after dismissal
			// reopens it.
			if (camera == null)
			{
				openCamera();
			}
			
			if (camera != null)
			{
				SurfaceHolder holder = previewSurface.getHolder();
				
				camera.setPreviewDisplay(holder);
				camera.setDisplayOrientation(90);
				camera.startPreview();
				
				// Starts the first focus cycle at once; the later ones come from the one-second
				// retries.
				focusHandler.sendEmptyMessage(-1);
			}
		} 
		catch (Exception e) 
		{
			// An open or preview failure is passed to the detector as an error message, and the
			// dialog stays open.
			if (detector != null)
				detector.OnDetected(null, e.getMessage());
			else
			{
				e.printStackTrace();
			}
			
			return;
		}		
	}
}
