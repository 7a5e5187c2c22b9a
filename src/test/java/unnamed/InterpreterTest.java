package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The script interpreter's own rules: arguments, expressions, conditions and branches.
 */
public class InterpreterTest {
    ScriptRunner runner = new ScriptRunner(null);

    @Test
    public void argumentsSplitAtCommasAndNameVariables() {
        String cmd = "\u000c店主,3,money,TRUE,,x";
        ScriptRunner.setVar("money", 250);
        assertEquals("店主", runner.getArg(cmd, 1));
        assertEquals(3, runner.getIntArg(cmd, 2));
        assertEquals(250, runner.getIntArg(cmd, 3));
        assertTrue(runner.getBoolArg(cmd, 4));
        assertEquals("", runner.getArg(cmd, 5));
        assertEquals(0, runner.getIntArg(cmd, 6));
        assertFalse(runner.getBoolArg(cmd, 6));
        assertNull(runner.getArg(cmd, 9));
        assertNull(runner.getArg("\u000c", 1));
    }

    @Test
    public void assignmentsComputeFromVariablesAndNumbers() {
        ScriptRunner.setVar("level", 7);
        runner.execute("\u0008money=level*3");
        assertEquals(21, ScriptRunner.getVarValue("money"));
        runner.execute("\u0008money=money%4");
        assertEquals(1, ScriptRunner.getVarValue("money"));
        runner.execute("\u0008arena=-1");
        assertEquals(-1, ScriptRunner.getVarValue("arena"));
        runner.execute("\u0008R1=level");
        assertEquals(7, ScriptRunner.getVarValue("r1"));
        runner.execute("\u0008R1=level/0");
        assertEquals(0, ScriptRunner.getVarValue("R1"));
    }

    @Test
    public void conditionsCompareAndCombine() {
        ScriptRunner.setVar("talk0", 2);
        ScriptRunner.setVar("talk1", 5);
        assertTrue(runner.evaluateCondition("talk0<3"));
        assertTrue(runner.evaluateCondition("talk0=2"));
        assertTrue(runner.evaluateCondition("talk1>talk0"));
        assertTrue(runner.evaluateCondition("talk0!5"));
        assertTrue(runner.evaluateCondition("talk0]2"));
        assertFalse(runner.evaluateCondition("talk1[4"));
        assertFalse(runner.evaluateCondition("talk0"));
        assertTrue(runner.evaluateExpression("talk0=2 && talk1=5"));
        assertFalse(runner.evaluateExpression("talk0=1 && talk1=5"));
        assertTrue(runner.evaluateExpression("talk0=1 || talk1=5"));
    }

    @Test
    public void aFailedConditionSkipsToItsLabelAndATrueOneRunsOn() {
        ScriptRunner.lines = new ObjectPool(10);
        String[] script = { "\u0008event=0", "\u0009event=1,2", "\u0008talk2=5", "12", "\u0009event=0,3", "\u0008R2=9", "13" };
        for (int i = 0; i < script.length; i++) {
            ScriptRunner.lines.add(script[i]);
        }
        ScriptRunner.setVar("talk2", 0);
        runner.setState(3);
        while (ScriptRunner.state == 3) {
            runner.step();
        }
        assertEquals(0, ScriptRunner.getVarValue("talk2"));
        assertEquals(9, ScriptRunner.getVarValue("R2"));
    }
}
