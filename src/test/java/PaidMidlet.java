/** Test only: the game with every purchase answered as paid, for the tests of the paid paths. */
public class PaidMidlet extends HighScoreMidlet {
  public boolean buyCredit(int id) {
    return true;
  }
}
