/**
 * Declares no members, so an instance carries no state or behaviour.
 */
public class QueueTerminator {
}
