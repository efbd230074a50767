/*
 * Draws a touch overlay for a View_Camera: record and gallery buttons in the left column while
 * idle, and a centred caution image while the camera reports caution or recording. The constructor
 * loads each image once and fixes its position from the display size. Touches follow a press,
 * drag, release cycle: ACTION_DOWN sets a pressed flag, ACTION_MOVE clears it if the finger
 * leaves, and ACTION_UP acts only if the finger is still on the button. Each state change calls
 * invalidate() so onDraw repaints from the flags and the camera state. setViewCamera must run
 * first; until then touches do nothing and no button is drawn.
 */
package jp.peldeno.maplerecorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class View_Operation extends View {

	/**
	 * Orientation of the seek bar; drawSeekBar paints only for E_HEIGHT.
	 */
	enum DirectionType{
		E_HEIGHT,
		E_WIDTH,
	}

	private final String TAG = "jp.peldeno.maplerecorder.View_Operation";

    /**
     * Inset in pixels from the seek bar's outer rectangle to its white frame; the inner space is
     * the further gap from that frame to the coloured fill.
     */
    public static final float SEEKBAR_BORDER_SPACE = 20.0f;
	public static final float SEEKBAR_INNER_SPACE = 5.0f;

	/**
	 * Stays null until setViewCamera; while null, ACTION_DOWN sets no pressed flag and both draw
	 * methods paint nothing.
	 */
	private View_Camera viewCamera = null;

    private Bitmap bitmapRecButton = null;
    private Bitmap bitmapGalleryButton = null;
    private Bitmap bitmapRecButtonOn = null;
    private Bitmap bitmapGalleryButtonOn = null;
    private Bitmap bitmapStopButton = null;
    private Bitmap bitmapExitButton = null;
    private Bitmap bitmapSettingButton = null;
    private Bitmap bitmapCaution = null;
    private int nRecStopTop = 0;
    private int nRecStopLeft = 0;
    /**
     * True while a press that began on the record button stays on it; it is cleared on every
     * ACTION_UP.
     */
    private boolean bRecButtonOn = false;
    private int nSettingTop = 0;
    private int nSettingLeft = 0;
    private int nGalleryTop = 0;
    private int nGalleryLeft = 0;
    private boolean bGalleryButtonOn = false;
    private int nExitTop = 0;
    private int nExitLeft = 0;
    private int nCautionTop = 0;
    private int nCautionLeft = 0;

    private boolean bSeekOn = false;
    /**
     * Seek bar rectangle in view pixels, set by setSeekBarScreen.
     */
    private float fLeft = 0.0f;
    private float fTop = 0.0f;
    private float fWidth = 0.0f;
    private float fHeight = 0.0f;
    private DirectionType nDirectionType = DirectionType.E_HEIGHT;
	/**
	 * Seek bar range and position; drawing reads only fValue and fMax, with defaults giving a
	 * half-full bar.
	 */
	private float fMin = 0.0f;
	private float fMax = 100.0f;
	private float fStep = 1.0f;
	private float fValue = 50.0f;
    private boolean bMenuOn = false;

	public View_Operation(Context context) {
		super(context);

        //ディスプレイ
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

        //ディスプレイサイズ
        int nWidth = disp.getWidth();
        int nHeight = disp.getHeight();

        //ボタンサイズ
        int nBitmapSize = nHeight / 3;

        //Rec_Button Bitmapの読み込み
        Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_rec);

        //Bitmapのコピー
        Bitmap bitmapTempButton = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

        //Bitmapのリサイズをします。
        bitmapRecButton = Bitmap.createScaledBitmap(bitmapTempButton, nBitmapSize, nBitmapSize, true);

        //Bitmapの解放
        tempBitmap.recycle();

        //Stop_Button Bitmapの読み込み
        tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_stop);

        //Bitmapのコピー
        bitmapStopButton = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

        //Bitmapのリサイズをします。
        bitmapStopButton = Bitmap.createScaledBitmap(bitmapStopButton, nBitmapSize, nBitmapSize, true);

        //Bitmapの解放
        tempBitmap.recycle();

        //RecButtonOn Bitmapの読み込み
        tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_rec_on);

        //Bitmapのコピー
        bitmapRecButtonOn = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

        //Bitmapのリサイズをします。
        bitmapRecButtonOn = Bitmap.createScaledBitmap(bitmapRecButtonOn, nBitmapSize, nBitmapSize, true);

        //描画位置計算
        nRecStopTop = (nHeight / 3) * 1;
        nRecStopLeft = nWidth - nBitmapSize;
        nRecStopLeft = 0;

        //Bitmapの解放
        tempBitmap.recycle();

        //Gallery_Button Bitmapの読み込み
        tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_gallery);

        //Bitmapのコピー
        bitmapGalleryButton = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

        //Bitmapのリサイズをします。
        bitmapGalleryButton = Bitmap.createScaledBitmap(bitmapGalleryButton, nBitmapSize, nBitmapSize, true);

        //Bitmapの解放
        tempBitmap.recycle();

        //GalleryButtonOn Bitmapの読み込み
        tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_gallery_on);

        //Bitmapのコピー
        bitmapGalleryButtonOn = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

        //Bitmapのリサイズをします。
        bitmapGalleryButtonOn = Bitmap.createScaledBitmap(bitmapGalleryButtonOn, nBitmapSize, nBitmapSize, true);

        //描画位置計算
        nGalleryTop = (nHeight / 3) * 0;
        nGalleryLeft = nWidth - nBitmapSize;
        nGalleryLeft = 0;

        //Bitmapの解放
        tempBitmap.recycle();

        //Setting_Button Bitmapの読み込み
        tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_setting);

        //Bitmapのコピー
        Bitmap bitmapTempSettingButton = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

        //Bitmapのリサイズをします。
        bitmapSettingButton = Bitmap.createScaledBitmap(bitmapTempSettingButton, nBitmapSize, nBitmapSize, true);

        //描画位置計算
        nSettingTop = (nHeight / 3) * 2;
        nSettingLeft = nWidth - nBitmapSize;

        //Bitmapの解放
        tempBitmap.recycle();

        //Exit_Button Bitmapの読み込み
        tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_exit);

        //Bitmapのコピー
        Bitmap bitmapTempExitButton = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

        //Bitmapのリサイズをします。
        bitmapExitButton = Bitmap.createScaledBitmap(bitmapTempExitButton, nBitmapSize, nBitmapSize, true);

        //描画位置計算
        nExitTop = (nHeight / 3) * 3;
        nExitLeft = nWidth - nBitmapSize;

        //Bitmapの解放
        tempBitmap.recycle();

        //Caution Bitmapの読み込み
        tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_caution_red);
        // The caution image keeps its decoded size rather than the button size.
        bitmapCaution = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Centred on the display: a 200 pixel image on a 1920 by 1080 screen lands at left 860,
        // top 440.
        nCautionTop = (nHeight / 2) - (bitmapCaution.getHeight() / 2);
        nCautionLeft = (nWidth / 2) - (bitmapCaution.getWidth() / 2);
	}

	/**
	 * Stores the seek bar rectangle and orientation, then redraws. Only E_HEIGHT is drawn by
	 * drawSeekBar.
	 */
	public void setSeekBarScreen(float left, float top, float width, float height, DirectionType type){
		fLeft = left;
		fTop = top;
		fWidth = width;
		fHeight = height;
		nDirectionType = type;
		invalidate();
	}

	/**
	 * Stores the values and repaints; fMax is used as a divisor in drawSeekBar.
	 */
	public void setSeekBarData(float min, float max, float step, float value){
		fMin = min;
		fMax = max;
		fStep = step;
		fValue = value;
		invalidate();
	}

	/**
	 * Enables touch handling and button drawing once a camera is attached.
	 */
	public void setViewCamera(View_Camera viewcamera){
		viewCamera = viewcamera;
	}

	/**
	 * Returns true for every action so the view keeps receiving the rest of each gesture after
	 * ACTION_DOWN.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// event から入力されたx, y座標を取得
		float x = event.getX();
		float y = event.getY();

		// 現在のイベントの種類の調査
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN :
			if(null != viewCamera){
				// Hit tests fail while the camera reports caution or recording, so presses
				// register only in the idle state.
				if(true == isRecButtonOn(event)){
					bRecButtonOn = true;
					invalidate();
				}
				if(true == isGalleryButtonOn(event)){
					bGalleryButtonOn = true;
					invalidate();
				}
			}
			break;

		case MotionEvent.ACTION_MOVE :
			// Dragging off a pressed button cancels it; dragging back on does not re-press it, as
			// only ACTION_DOWN sets the flags.
			if(true == bRecButtonOn){
				if(false == isRecButtonOn(event)){
					bRecButtonOn = false;
					invalidate();
				}
			}
			if(true == bGalleryButtonOn){
				if(false == isGalleryButtonOn(event)){
					bGalleryButtonOn = false;
					invalidate();
				}
			}
			break;

		case MotionEvent.ACTION_UP :
			// The flags are set only when viewCamera was non-null at ACTION_DOWN, so the
			// viewCamera calls below rely on that.
			if(true == bRecButtonOn){
				if(true == isRecButtonOn(event)){
					// Flips the camera's record state on a completed tap.
					if(viewCamera.isRecord()){
						viewCamera.setRecord(false);
					}else{
						viewCamera.setRecord(true);
					}
					invalidate();
				}
			}
			if(true == bGalleryButtonOn){
				if(true == isGalleryButtonOn(event)){
					//外部ストレージ上の「<パッケージ名>/backup」をBase_Folderにセット
					String strBaseFolderName = Environment.getExternalStorageDirectory().getPath()
							+ "/" + getContext().getPackageName() + "/backup";

					// インテントのインスタンス生成
					// インテントにActivity_Galleryを起動するクラスを設定
					Intent intent = new Intent(getContext(), Activity_Gallery.class);
					intent.putExtra("jp.peldeno.maplerecorder.GallerySelectDirectory", strBaseFolderName);
					try{
						// Activity_Galleryの起動
						getContext().startActivity(intent);
						// Stops the camera only after startActivity returns without throwing.
						viewCamera.stopCamera();
					}catch(Exception e){
						// Any failure to start the activity or stop the camera shows a toast
						// instead of propagating.
						Toast.makeText(getContext(), R.string.failurescreenchange, Toast.LENGTH_LONG).show();
					}
					Log.d(TAG, "onTouch Activity_Gallery Intent Send");
				}
			}
			// Release always ends the press, whether or not an action ran.
			bRecButtonOn = false;
			bGalleryButtonOn = false;
			invalidate();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Inclusive bounds: with 360 pixel buttons at top 360, a touch at x 0 to 360 and y 360 to 720
	 * counts as a hit.
	 */
	protected boolean isRecButtonOn(MotionEvent event){
		boolean bResult = false;
		float x = event.getX();
		float y = event.getY();
		if(false == viewCamera.isCaution()){
		    if(false == viewCamera.isRecord()){
		        if((nRecStopTop <= y) && (nRecStopTop + bitmapRecButton.getHeight() >= y)){
		            if((nRecStopLeft <= x) && (nRecStopLeft + bitmapRecButton.getWidth() >= x)){
			            bResult = true;
		            }
		        }
		    }
		}
		return bResult;
	}

	/**
	 * Same rule as isRecButtonOn, against the gallery button at the top of the left column.
	 */
	protected boolean isGalleryButtonOn(MotionEvent event){
		boolean bResult = false;
		float x = event.getX();
		float y = event.getY();
		if(false == viewCamera.isCaution()){
		    if(false == viewCamera.isRecord()){
		        if((nGalleryTop <= y) && (nGalleryTop + bitmapGalleryButton.getHeight() >= y)){
		        	if((nGalleryLeft <= x) && (nGalleryLeft + bitmapGalleryButton.getWidth() >= x)){
		        		bResult = true;
		        	}
		        }
		    }
		}

		return bResult;
	}

	/**
	 * Buttons are drawn first, so the caution image paints over them.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

	    //Button
	    drawButton(canvas);

	    //Caution
	    drawCaution(canvas);
	}

	private void drawButton(Canvas canvas){
	    if(null != viewCamera){
	        if(false == viewCamera.isCaution()){
	            if(false == viewCamera.isRecord()){
	                // The pressed image replaces the normal one while the finger stays on the
	                // button.
	                if(true == bRecButtonOn){
                        canvas.drawBitmap(bitmapRecButtonOn, nRecStopLeft, nRecStopTop, null);
	                }else{
	                    canvas.drawBitmap(bitmapRecButton, nRecStopLeft, nRecStopTop, null);
	                }
	                if(true == bGalleryButtonOn){
	                	canvas.drawBitmap(bitmapGalleryButtonOn, nGalleryLeft, nGalleryTop, null);
	                }else{
	                	canvas.drawBitmap(bitmapGalleryButton, nGalleryLeft, nGalleryTop, null);
	                }
	            }
	        }
	    }
	}

	private void drawCaution(Canvas canvas){
        if(null != viewCamera){
            // Shown both for caution and during recording, the same states in which the buttons
            // are hidden.
            if((true == viewCamera.isCaution()) || (true == viewCamera.isRecord())){
                canvas.drawBitmap(bitmapCaution, nCautionLeft, nCautionTop, null);
            }
        }
	}

	/**
	 * Draws a vertical level meter: translucent backdrop, white frame, and a fill rising from the
	 * bottom in proportion to fValue / fMax.
	 */
	private void drawSeekBar(Canvas canvas){
		if(DirectionType.E_HEIGHT == nDirectionType){
			float ftLeft;
			float ftRight;
			float ftTop;
			float ftBottom;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			Path path_back = new Path();
			// The path's four corners form the backdrop; with the default fill style the open path
			// is filled as a closed shape.
			path_back.moveTo(fLeft, fTop);
			path_back.lineTo(fLeft, fTop + fHeight);
			path_back.lineTo(fLeft + fWidth, fTop + fHeight);
			path_back.lineTo(fLeft + fWidth, fTop);

			paint.setColor(0xAA000000);
			canvas.drawPath(path_back, paint);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.0f);

			canvas.drawRect(fLeft + SEEKBAR_BORDER_SPACE,
							fTop + SEEKBAR_BORDER_SPACE,
							fLeft + fWidth - SEEKBAR_BORDER_SPACE,
							fTop + fHeight - SEEKBAR_BORDER_SPACE,
							paint);

			// Percent is measured against fMax only: 25 of 100 gives 25, coloured yellow; 10 or
			// below is red, above 30 blue.
			float fPercent = (fValue / fMax) * 100.0f;
			if(10.0f >= fPercent){
				paint.setColor(0xFFFF0000);
			}else if(30.0f >= fPercent){
				paint.setColor(0xFFFFFF00);
			}else{
				paint.setColor(0xFF0000FF);
			}
			paint.setStyle(Paint.Style.FILL);
			float fRemain = (fMax - fValue);
			// Fill track height: fTop + fHeight less both border and inner spaces; with fTop 0 and
			// fHeight 450 this is 400.
			float fBarHeight = fTop + fHeight - (SEEKBAR_BORDER_SPACE * 2) - (SEEKBAR_INNER_SPACE * 2);
			// The unfilled share at the top: with fValue 25 and fMax 100, 400 * 75 / 100 = 300.
			float fEmptyHeight = (fBarHeight * fRemain) / fMax;
			ftLeft = fLeft + SEEKBAR_BORDER_SPACE + SEEKBAR_INNER_SPACE;
			// Top of the fill: 20 + 300 + 5 = 325, leaving a 100 pixel bar above ftBottom 425, a
			// quarter of the track.
			ftTop = SEEKBAR_BORDER_SPACE + fEmptyHeight + SEEKBAR_INNER_SPACE;
			ftRight = fLeft + fWidth - SEEKBAR_BORDER_SPACE - SEEKBAR_INNER_SPACE;
			ftBottom = fTop + fHeight - SEEKBAR_BORDER_SPACE - SEEKBAR_INNER_SPACE;
			canvas.drawRect(ftLeft,
							ftTop,
							ftRight,
							ftBottom,
							paint);
		}
	}
}
