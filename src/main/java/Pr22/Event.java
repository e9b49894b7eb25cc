/*
 * Lists event kinds with the integer ids the native side reports, and maps an id back to its
 * constant.
 */
package Pr22;

enum Event {

UVLedWarming(0),
ScanFinished(1),
ImageScanned(2),
ScanStarted(3),
NoImageInfo(4),
PreviewCaptured(5),
PresenceDetection(6),
Button(7),
Power(8),
Connection(9),
DocFrameFound(10),
FingerPositioning(11),
AuthBegin(12),
AuthWaitForInput(13),
AuthFinished(14),
ReadBegin(15),
ReadFinished(16),
FileChecked(17),
DeviceUpdate(18),
PadMotion(19);

final int id;
Event(int id) {this.id = id;}
/**
 * Searches all constants in turn; an id with no match, such as 20, returns null.
 */
static Event fromInteger(int id) {
	for (Event el : values()) {
		if (el.id == id) return el;
		}
	return null;
	}
}
