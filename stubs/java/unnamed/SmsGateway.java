/*
 * Stand-in for the phone operator's SMS billing, which is not part of this game: it sends
 * nothing and answers every message unpaid. Only test code may set paid.
 */
package unnamed;

final class SmsGateway {
    /** Set by tests alone; the game ships with false. */
    static boolean paid;

    private SmsGateway() {
    }

    /** Sends one billing message with the given code; true when the operator charged it. */
    static boolean send(int code) {
        return paid;
    }
}
