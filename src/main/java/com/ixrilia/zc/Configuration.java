/*
 * Holds the settings a controller reports about itself: firmware and protocol version numbers,
 * platform and model identity, button and joystick counts, and battery thresholds. Values are
 * filled in through the protected setters and read through the public getters. Setting the button
 * count allocates the per-button label and game-action arrays. Setting the joystick sample width
 * derives the signed range of joystick values, and isValid then checks that a declared joystick
 * has a usable sample width.
 */
package com.ixrilia.zc;

/**
 * Controller-specific configuration containing firmware version, protocol
 * version, etc.
 */
public class Configuration {
	/**
	 * Protected, so instances are created only within this package or by subclasses, which then
	 * fill the fields through the setters.
	 */
	protected Configuration() {
		// do nothing
	}

	private int firmwareVersionMajor;

	public int getFirmwareVersionMajor() {
		return firmwareVersionMajor;
	}

	protected void setFirmwareVersionMajor(int firmwareVersionMajor) {
		this.firmwareVersionMajor = firmwareVersionMajor;
	}

	private int firmwareVersionMinor;

	public int getFirmwareVersionMinor() {
		return firmwareVersionMinor;
	}

	protected void setFirmwareVersionMinor(int firmwareVersionMinor) {
		this.firmwareVersionMinor = firmwareVersionMinor;
	}

	private int firmwareVersionRevision;

	public int getFirmwareVersionRevision() {
		return firmwareVersionRevision;
	}

	protected void setFirmwareVersionRevision(int firmwareVersionRevision) {
		this.firmwareVersionRevision = firmwareVersionRevision;
	}

	private int protocolVersionMajor;

	public int getProtocolVersionMajor() {
		return protocolVersionMajor;
	}

	protected void setProtocolVersionMajor(int protocolVersionMajor) {
		this.protocolVersionMajor = protocolVersionMajor;
	}

	private int protocolVersionMinor;

	public int getProtocolVersionMinor() {
		return protocolVersionMinor;
	}

	protected void setProtocolVersionMinor(int protocolVersionMinor) {
		this.protocolVersionMinor = protocolVersionMinor;
	}

	private int protocolVersionRevision;

	public int getProtocolVersionRevision() {
		return protocolVersionRevision;
	}

	protected void setProtocolVersionRevision(int protocolVersionRevision) {
		this.protocolVersionRevision = protocolVersionRevision;
	}

	private int platformId;

	public int getPlatformId() {
		return platformId;
	}

	protected void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	private int modelId;

	public int getModelId() {
		return modelId;
	}

	protected void setModelId(int modelId) {
		this.modelId = modelId;
	}

	private String modelName;

	public String getModelName() {
		return modelName;
	}

	protected void setModelName(String modelName) {
		this.modelName = modelName;
	}

	private int buttonCount;

	public int getButtonCount() {
		return buttonCount;
	}

	protected void setButtonCount(int buttonCount) {
		this.buttonCount = buttonCount;
		// Arrays are allocated only for a positive count, so setButtonLabel and
		// setButtonGameAction must follow this call. A new positive count replaces both arrays
		// with fresh ones, dropping earlier labels and actions.
		if (buttonCount > 0) {
			button2label = new String[buttonCount];
			button2gameAction = new int[buttonCount];
		}
	}

	/**
	 * Indexed by button position 0 to buttonCount - 1; each entry is the game action for that
	 * button, zero until set.
	 */
	private int[] button2gameAction;

	private String[] button2label;

	private int joystickCount;

	public int getJoystickCount() {
		return joystickCount;
	}

	protected void setJoystickCount(int joystickCount) {
		this.joystickCount = joystickCount;
	}

	private int joystickBitsPerSample;

	private int minJoystickValue;

	private int maxJoystickValue;

	protected int getJoystickBitsPerSample() {
		return joystickBitsPerSample;
	}

	protected int getMinJoystickValue() {
		return minJoystickValue;
	}

	protected int getMaxJoystickValue() {
		return maxJoystickValue;
	}

	private int getMinValue(int bits) {
		// Smallest value of a signed two's-complement sample of this width; for 8 bits this is
		// -pow(2, 7) = -128, and getMaxValue gives 127.
		return -pow(2, bits - 1);
	}

	private int getMaxValue(int bits) {
		return pow(2, bits - 1) - 1;
	}

	/**
	 * Returns x to the power y.
	 */
	private static int pow(int x, int y) {
		// Multiplies x into itself y - 1 times, giving x to the power y for y of at least 1;
		// pow(2, 7) goes 2, 4, ... 128.
		int ret = x;
		for (int i = 1; i < y; i++) {
			ret *= x;
		}
		return ret;
	}

	protected void setJoystickBitsPerSample(int joystickBitsPerSample) {
		this.joystickBitsPerSample = joystickBitsPerSample;
		// Min and max are recomputed from the width on every call, so they always match the width
		// last set.
		this.minJoystickValue = getMinValue(joystickBitsPerSample);
		this.maxJoystickValue = getMaxValue(joystickBitsPerSample);
	}

	private int maximumBatteryLevel;

	public int getMaximumBatteryLevel() {
		return maximumBatteryLevel;
	}

	protected void setMaximumBatteryLevel(int maximumBatteryLevel) {
		this.maximumBatteryLevel = maximumBatteryLevel;
	}

	private int warningBatteryLevel;

	public int getWarningBatteryLevel() {
		return warningBatteryLevel;
	}

	protected void setWarningBatteryLevel(int warningBatteryLevel) {
		this.warningBatteryLevel = warningBatteryLevel;
	}

	private int minimumBatteryLevel;

	public int getMinimumBatteryLevel() {
		return minimumBatteryLevel;
	}

	protected void setMinimumBatteryLevel(int minimumBatteryLevel) {
		this.minimumBatteryLevel = minimumBatteryLevel;
	}

	public String getButtonLabel(int buttonIndex) {
		// The index must lie within the array built by setButtonCount, or
		// ArrayIndexOutOfBoundsException is thrown.
		return button2label[buttonIndex];
	}

	protected void setButtonLabel(int buttonIndex, String buttonLabel) {
		button2label[buttonIndex] = buttonLabel;
	}

	public int getButtonGameAction(int buttonIndex) {
		return button2gameAction[buttonIndex];
	}

	protected void setButtonGameAction(int buttonIndex, int gameAction) {
		button2gameAction[buttonIndex] = gameAction;
	}

	protected boolean isValid() {
		// False only when at least one joystick is declared but the sample width is zero or
		// negative; with no joysticks the width is not checked.
		return !(joystickCount > 0 && joystickBitsPerSample <= 0);
	}
}
