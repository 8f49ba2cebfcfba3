package kd.bos.message.api;

/** Stand-in of the platform's message channels; MC is the message center. */
public enum MessageChannels {

    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
