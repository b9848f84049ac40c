/*
 * Stand-in for the collector host's part (the maker's host, served by no registry): loads the
 * collector named by the first argument, hands it the NAME=VALUE arguments as parameter values,
 * prints what it says of itself, runs executeV2() and prints each message it returns.
 */
package host;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class RunCollector {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: RunCollector <collector class> [NAME=VALUE ...]");
            System.exit(2);
        }
        CollectorV2 collector = (CollectorV2) Class.forName(args[0]).newInstance();

        Hashtable values = new Hashtable();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String name = eq < 0 ? args[i] : args[i].substring(0, eq);
            Vector nameValues = (Vector) values.get(name);
            if (nameValues == null) {
                nameValues = new Vector();
                values.put(name, nameValues);
            }
            nameValues.add(eq < 0 ? "" : args[i].substring(eq + 1));
        }
        collector.setParameterValues(values);

        System.out.println("Collector: " + collector.getClass().getName());
        System.out.println("Release: " + collector.getReleaseNumber());
        System.out.println("Compatible OS: " + Arrays.asList(collector.getCompatibleOS()));
        System.out.println(collector.getDescription());
        System.out.println("Parameters: " + collector.getParameters());

        Message[] messages = collector.executeV2();
        for (int i = 0; i < messages.length; i++) {
            if (messages[i].getTableName() == null) {
                System.out.println("Error: " + messages[i].getText());
                continue;
            }
            System.out.println("Table: " + messages[i].getTableName());
            Vector rows = messages[i].getDataVector();
            for (int r = 0; r < rows.size(); r++) {
                System.out.println(Arrays.asList((Object[]) rows.get(r)));
            }
        }
    }
}
