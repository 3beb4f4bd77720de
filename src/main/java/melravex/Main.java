/*
 * Opens a window holding a MainPanel, then calls runSystem on the main thread once the frame is
 * visible.
 */
package melravex;

import javax.swing.JFrame;

public class Main extends JFrame {
    MainPanel mainPanel;

    public static void main(String[] args) {
        Main main = new Main();
        main.mainPanel.runSystem();
    }

    public Main() {
      setTitle("N-Body Simulation");
      mainPanel = new MainPanel();
      add(mainPanel);
      pack();
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      setVisible(true);
    }
}
