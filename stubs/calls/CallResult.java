// Stand-in for the Spotify App Remote SDK's CallResult (outside code): the pending answer of one
// remote call.
package calls;

public class CallResult {
}
