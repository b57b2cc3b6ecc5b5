/**
 * Pairs a text string with a long position and keeps a fixed reference to its owning UpgradeText.
 */
class NamedEntry {
    long position;
    String text;
    private final UpgradeText owner;


    NamedEntry(UpgradeText owner, long position, String text) {
        this.owner = owner;
        this.text = text;
        this.position = position;
    }

    long getPosition() {
        return position;
    }

    String getText() {
        return text;
    }


}
