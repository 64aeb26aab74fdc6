/*
 * Holds camera option values as public fields of one serializable object, with every starting
 * value set in the constructor. Boxed Boolean fields start at null, a third state that the
 * primitive boolean flags, which start false, cannot hold.
 */
package app.camera;

import java.io.Serializable;
import java.util.HashMap;

public class CameraSettings implements Serializable
{
	public String iAutoMode, iAutoOption;
	public String normalMode, normalOption;
	public String sceneMode, sceneOption;
	public String filterMode, filterOption;
	public boolean flagWhiteBalance;
	public String whiteBalanceValue;
	public boolean flagExposure;
	public String exposureValue;
	public String focusMode, focusValue;
	/**
	 * Raw HashMap created empty by the constructor, so a new instance can take entries without a
	 * null check; its keys and values are Object.
	 */
	public HashMap extraParams;
	public boolean flagStabilizer;
	public String stabilizerValue;
	public int burstCount;
	public boolean flagTimer;
	public String timerValue;
	public String meteringMode, meteringValue;
	public String isoMode, isoValue;
	public String apertureValue, shutterValue;
	/**
	 * Boxed so it can be null as well as true or false; unboxing it while null throws
	 * NullPointerException.
	 */
	public Boolean flagHdr;
	public boolean flagDrive;
	public boolean flagRawOutput;
	public boolean flagLowLight;
	public int zoomLevel;
	public boolean flagSilent;
	public boolean flagGrid, flagLevel;
	public int colorTemperature;
	public String colorProfile;
	public boolean flagFlash, flagRedEye;
	public boolean flagAfLock, flagAeLock;
	public String artFilterName, artFilterOption;
	public String sceneLabel, shootingMode, shootingOption;
	public int jpegQuality;
	public String imageSizeName, imageRatioName;
	public Boolean flagPanorama;
	public boolean flagGps, flagDate, flagBeep;
	public String flashMode, videoMode, videoQuality, videoFormat;
	public int exposureCompensation;
	public Boolean flagSmile, flagFaceDetect, flagEyeDetect, flagTouchAf;
	public int jpegQualityLevel;
	public String wifiChannel, wifiPassword, wifiSsid, ipAddressText, macAddressText, firmwareVersion;
	public boolean flagRemote, flagTether, flagLock;
	public boolean flagSound, flagVibrate, flagNight, flagSafety, flagPower, flagSync;
	public String languageCode, regionCode, timeZoneName;
	public boolean flagDebug, flagDemo;

	public CameraSettings()
	{
		// Chained assignment gives both fields of a pair the same value, here "iAuto" for both.
		iAutoMode = iAutoOption = "iAuto";
		normalMode = normalOption = "normal";
		sceneMode = sceneOption = null;
		filterMode = filterOption = null;
		flagWhiteBalance = false;
		whiteBalanceValue = null;
		flagExposure = false;
		exposureValue = null;
		focusMode = null;
		focusValue = null;
		extraParams = new HashMap();
		flagStabilizer = false;
		stabilizerValue = null;
		// Starts at 1, not the zero used for zoomLevel and exposureCompensation.
		burstCount = 1;
		flagTimer = false;
		timerValue = null;
		meteringMode = meteringValue = null;
		isoMode = isoValue = null;
		apertureValue = shutterValue = null;
		flagHdr = null;
		flagDrive = false;
		flagRawOutput = false;
		flagLowLight = false;
		zoomLevel = 0;
		flagSilent = false;
		flagGrid = flagLevel = false;
		// Starts at -1, unlike the other int fields, which start at zero or a positive value.
		colorTemperature = -1;
		colorProfile = null;
		flagFlash = flagRedEye = false;
		flagAfLock = flagAeLock = false;
		artFilterName = artFilterOption = null;
		sceneLabel = shootingMode = shootingOption = null;
		jpegQuality = 45;
		imageSizeName = imageRatioName = null;
		// flagPanorama and the detection flags below start null like flagHdr, not false.
		flagPanorama = null;
		flagGps = flagDate = flagBeep = false;
		flashMode = videoMode = videoQuality = videoFormat = null;
		exposureCompensation = 0;
		flagSmile = null;
		flagFaceDetect = null;
		flagEyeDetect = null;
		flagTouchAf = null;
		jpegQualityLevel = 48;
		wifiChannel = wifiSsid = ipAddressText = macAddressText = firmwareVersion = null;
		// wifiPassword starts as the string "0", while the other Wi-Fi and network text fields
		// start null.
		wifiPassword = "0";
		flagRemote = flagTether = flagLock = false;
		flagSound = flagVibrate = flagNight = flagSafety = flagPower = flagSync = false;
		languageCode = regionCode = timeZoneName = null;
		flagDebug = flagDemo = false;
	}

}
