/*
 * Lets the user crop an image given as a Uri extra and hands the cropped result back to the caller
 * as a file Uri. onCreate reads the Uri and crop type, then either finishes with RESULT_CANCELED
 * or wires the buttons, sets the frame shape and starts an asynchronous decode that fills the
 * CropImageView and rotates it to match the EXIF orientation. Confirm writes the cropped bitmap to
 * a new JPEG-named file under the permanent storage cache directory and returns RESULT_OK with its
 * Uri. Cancel, missing input, decode failure and save failure all end with RESULT_CANCELED. The
 * executor, scheduler and repository are built in the constructor so they exist before onCreate
 * starts the decode.
 */
package com.ellanix.tng.consumer.view.modern.crop.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.data.ellanix.tng.consumer.executor.JobExecutor;
import com.data.ellanix.tng.consumer.executor.JobExecutorFactory;
import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.data.ellanix.tng.consumer.model.BitmapWrapperImpl;
import com.data.ellanix.tng.consumer.source.TNGConsumerFactory;
import com.domain.sinodynamic.tng.consumer.interactor.DefaultSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.BitmapToFilePath;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.UriToBitmapWrapper;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.repository.TNGConsumerRepo;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;
import com.isseiaoki.simplecropview.CropImageView;
import com.dradatro.libpciframework.PCIBitmapUtils;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.view.activity.PreZygoteActivity;
import com.ellanix.tng.base.view.fragment.BundleKeysForVersatileLikeFragment.TypeOfCrop;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.navigation.Navigator;

import java.io.File;

import timber.log.Timber;

public class CropImageActivity extends PreZygoteActivity {

	private CropImageView cropImageView;
	private ImageView     confirmButton;
	private ImageView     cancelButton;
	private TextView      confirmLabel;
	private TextView      cancelLabel;

	/**
	 * Used by the image decode in onCreate; the confirm handler generates its own executor and
	 * scheduler instead of reusing these.
	 */
	private JobExecutor      jobExecutor;
	private MainThreadScheduler mainThreadScheduler;
	private TNGConsumerRepo consumerRepo;

	private int cropType;

	@Override
	protected ZygoteNavigator createNavigator() {
		// The navigator is whatever isNavigationSuppressed returns, here the shared Navigator
		// obtained for this activity.
		return isNavigationSuppressed();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_crop_image;
	}

	@Override
	protected String getOmiName() {
		return "CropImageActivity";
	}

	protected Navigator isNavigationSuppressed() {
		return Navigator.getInstance(this);
	}

	public CropImageActivity() {
		jobExecutor = JobExecutorFactory.getFactory().generate(JobExecutorFactory.JobExecutorMode.NORMAL);
		mainThreadScheduler = MainThreadScheduler.getInstance();
		consumerRepo = TNGConsumerFactory.getFactory(this).generate(TNGConsumerFactory.TNGConsumerMode.NORMAL);
	}

	/**
	 * Public and static so the output name can be produced without an instance; the name comes
	 * from PCIBitmapUtils, and each confirm writes to the file it names.
	 */
	public static String makeFileName() {
		return PCIBitmapUtils.makeDateJEPGFileName();
	}

	/**
	 * Shared exit for every failure path, so the caller sees the same RESULT_CANCELED as when the
	 * user backs out.
	 */
	private void cancelAndFinish() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri fileUri = null;

		try
		{
			// getExtras() returns null when the intent carries no extras, and the resulting
			// exception is caught below and turned into a cancellation; cropType then keeps its
			// default of 0.
			fileUri = intent.getParcelableExtra("KEY_FILE_PATH");
			cropType = getIntent().getExtras().getInt("TYPE_OF_CROP");
		}
		catch (Exception e)
		{
			cancelAndFinish();
		}

		Timber.d("imagePath %s requestCode: %s", fileUri, cropType);

		// Without a Uri there is nothing to crop, so none of the views, listeners or loads are set
		// up.
		if (fileUri == null)
		{
			cancelAndFinish();
		}
		else
		{
			cropImageView = (CropImageView) findViewById(R.id.image_cropper_cropImageView);
			confirmButton = (ImageView) findViewById(R.id.image_cropper_btnConfirm);
			cancelButton = (ImageView) findViewById(R.id.image_cropper_btnCancel);
			cancelLabel = (TextView) findViewById(R.id.tv_cropper_btnCancel);
			confirmLabel = (TextView) findViewById(R.id.tv_cropper_btnConfirm);

			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The bitmap is cut from the current frame position and shape, so what the
					// user sees at tap time is what gets saved.
					final Bitmap outBitmap = cropImageView.getCroppedBitmap();

					// The save runs through the executor and scheduler, so the callbacks below
					// arrive after the write; the target path is the cache directory joined with
					// makeFileName(), and a new file name is made on each tap.
					new BitmapToFilePath(repo, JobExecutorFactory.getFactory().generate(JobExecutorFactory
							.JobExecutorMode.NORMAL),
							MainThreadScheduler
									.getInstance())
							.setObjArg1(new BitmapWrapperImpl(outBitmap)).setArg1((new
							File(PermanentStorage.getInstance().getCacheDir(), makeFileName()))
							.getAbsolutePath())
							.execute(new DefaultSubscriber<APIResultEntity>() {
								@Override
								public void onStart(UIConfig uiConfig) {

								}

								@Override
								public void onNext(APIResultEntity apiResultEntity) {
									super.onNext(apiResultEntity);
									Timber.d("BitmapToFilePath onNext apiResultEntity: %s", apiResultEntity);
									setResult(Activity.RESULT_OK, new Intent().setData(Uri
											.fromFile(new File(apiResultEntity.getData()))));
									finish();
								}

								@Override
								public void onError(Throwable e) {
									super.onError(e);
									e.printStackTrace();
									Timber.d("BitmapToFilePath onError exception: %s", e);
									// A failed write is reported exactly like a user cancel; the
									// caller cannot tell the two apart.
									setResult(Activity.RESULT_CANCELED);
									finish();
								}

								@Override
								public void onCompleted() {
									super.onCompleted();
								}
							});
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Routed through back handling rather than cancelAndFinish, so any back
					// behaviour of the activity applies.
					onBackPressed();
				}
			});

			Timber.d("requestCode: %s", cropType);
			// The crop type chosen by the caller selects the shape of the crop frame
			switch (cropType) {
				case TypeOfCrop.TYPE_CROP_CIRCLE:
					cropImageView.setCropMode(CropImageView.CropMode.CIRCLE);
					break;
				case TypeOfCrop.TYPE_CROP_RATIO_16_9:
					cropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);
					break;
				case TypeOfCrop.TYPE_CROP_SQUARE:
					cropImageView.setCropMode(CropImageView.CropMode.RATIO_1_1);
					break;
				// Any value matching none of the three constants, including the 0 left when the
				// extra is absent, gets a circular frame.
				default:
					cropImageView.setCropMode(CropImageView.CropMode.CIRCLE);
			}

			// The platform Uri is rebuilt as the domain layer's Uri from its string form and
			// decoded off the main thread; the crop mode is already set, so the frame shape
			// applies once the bitmap arrives.
			new UriToBitmapWrapper(repo, jobExecutor, mainThreadScheduler).setObjArg1(com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(fileUri.toString()))
					.execute(new StubSubscriber<APIResultEntity>() {

								@Override
								public void onNext(APIResultEntity apiResultEntity) {
									super.onNext(apiResultEntity);
									// The result's data object is a BitmapWrapper holding the
									// decoded Bitmap, and its arbitrary object carries the EXIF
									// orientation code as an Integer.
									cropImageView.setImageBitmap((Bitmap) ((BitmapWrapper) apiResultEntity.getDataObj()).getBitmapObject());
									Integer arbitraryObj = (Integer) apiResultEntity.getArbitraryObj();
									// Only the three pure rotations are corrected, e.g.
									// ORIENTATION_ROTATE_270 turns the image 270 degrees; mirrored
									// or transposed codes leave the image as decoded.
									if (arbitraryObj != ExifInterface.ORIENTATION_NORMAL) {
										if (arbitraryObj == ExifInterface.ORIENTATION_ROTATE_90) {
											cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
										} else if (arbitraryObj == ExifInterface.ORIENTATION_ROTATE_180) {
											cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_180D);
										} else if (arbitraryObj == ExifInterface.ORIENTATION_ROTATE_270) {
											cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_270D);
										}
									}
								}

								@Override
								public void onError(Throwable e) {
									super.onError(e);
									e.printStackTrace();
									// If the image cannot be decoded there is nothing to crop, so
									// the caller gets RESULT_CANCELED.
									cancelAndFinish();
								}
							}
					);
		}
	}
}
