/*
 * Stores a comment as four fields, read here as label (0), thumbnail (1), a flag tested for
 * non-zero (2) and a text matched against config records (3), and turns vectors of raw comment
 * records into sorted list rows. RootScreen lists and counts records by this class id.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class CommentRecord extends RecordStoreBase {

	/**
	 * Adopts an existing record set; no default fields are registered.
	 */
	public CommentRecord(RecordSet aRecord) {
		store = aRecord;
	}

	public CommentRecord(long aRecordFlags) {
		this(-1, aRecordFlags);
	}

	public CommentRecord(long aRecordType, long aRecordFlags) {
		setRecord(new TextProperty(0, ""));
		setRecord(new ThumbnailItem(1));
		setRecord(new LongValue(2, 1));
		setRecord(new TextProperty(3, ""));
		load(aRecordType, aRecordFlags);
	}

	public long getClassId() {
		return 1362L;
	}

	protected int getCount() {
		return 4;
	}

	protected long getState() {
		return RecordSet.DEFAULT_OFFSET;
	}

	protected long getVersion() {
		return 1L;
	}

	public String getText() {
		return getString(3);
	}

	public boolean isRead() {
		return hasFlag(2);
	}

	public void setRead(boolean aSet) {
		setBool(2, aSet);
	}

	/**
	 * Null or empty input gives false; elements must be RecordSet or the cast throws.
	 */
	public static boolean anyFlagged(Vector aUnread) {
		if (aUnread == null) {
			return false;
		}

		for (int i = 0; i < aUnread.size(); i++) {
			if (getLongRecord(2,
					(RecordSet) aUnread.elementAt(i)) != 0) {
				return true;
			}
		}

		return false;
	}

	public static ListItem[] toItems(Vector aComments, Vector aConfigs, Image aIcon) {

		ListItem[] comments = new ListItem[aComments.size()];

		for (int i = 0; i < aComments.size(); i++) {
			RecordSet comment = (RecordSet) aComments.elementAt(i);
			String label = RecordStoreBase.getStringRecord(0,
					comment);
			// The config is chosen by the comment's field 3 text; that config's field 3 number
			// becomes the row's third value.
			RecordSet conf = ConfigRecord.findRecord(
					aConfigs,
					RecordStoreBase.getStringRecord(
							3, comment));
			ThumbnailImage thumb = RecordStoreBase.getListRecord(
					1, comment).getThumbnail();
			comments[i] = new ListItem(label, thumb.getLabel() + thumb.getValue(),
					RecordStoreBase.getLongRecord(3, conf));

			if (RecordStoreBase.getLongRecord(2, comment) != 0) {
				comments[i].setImage(aIcon);
			}
			comments[i].userData = new Long(comment.getFlags());
		}

		// Empty input returns null rather than an empty array.
		if (comments.length != 0) {
			ListItem[] sorted = new ListItem[comments.length];
			System.arraycopy(comments, 0, sorted, 0, comments.length);
			SortableVector.mergeSort(comments, sorted, 0, sorted.length);
			comments = null;
			return sorted;
		}

		return null;

	}

}
