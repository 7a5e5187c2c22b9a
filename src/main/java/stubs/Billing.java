package stubs;

/**
 * Stand-in for the phone's paid-message billing, which cannot be had here: every purchase
 * answers unpaid, unless a test sets paid itself.
 */
public class Billing {
    public static boolean paid;

    /**
     * Logs the item with the answer and returns the paid flag as it stands; nothing here resets it
     * after a purchase.
     */
    public static boolean purchase(String item) {
        System.out.println("billing stand-in: " + item + (paid ? " paid" : " unpaid"));
        return paid;
    }
}
