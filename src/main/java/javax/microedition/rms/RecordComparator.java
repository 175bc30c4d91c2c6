package javax.microedition.rms;

public interface RecordComparator {
	int FOLLOWS = 1;

	int compare(byte[] rec1, byte[] rec2);
}
