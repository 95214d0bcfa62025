// Stand-in for the java.rmi.activation class that Java 17 no longer has and Jini 2.2.2 loads;
// compiled apart and put on -Xbootclasspath/a:.
package java.rmi.activation;

public class ActivationID implements java.io.Serializable {
}
