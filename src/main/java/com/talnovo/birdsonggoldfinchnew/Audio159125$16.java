package com.talnovo.birdsonggoldfinchnew;

final class Audio159125$16 implements
		Downloader.DownloadListener {
final Audio159125 audio;
final AudioItem item;

Audio159125$16(
		final Audio159125 audio,
		final AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void onDownloaded(final DownloadResult result) {
	// Hands the finished download for this item back to Audio159125.
	Audio159125.access$3000(audio, item, result);
}

@Override
public final void onError(final String message, final int errorCode) {
	// Only error codes -1 and -3 keep the message for the activity. All other codes are ignored.
	switch (errorCode) {
		case -1:
		case -3: {
			audio.downloadErrorMessage = message;
			break;
		}
		default: {
			break;
		}
	}
}
}
