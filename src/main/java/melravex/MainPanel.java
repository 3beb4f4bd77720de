/*
 * Builds the Swing control panel for an n-body simulation and runs its frame loop. The constructor
 * places buttons, number selectors and lists at fixed pixel positions, loads the help text and the
 * system list, and calls setSystem to set up s and its companion s2 from the selected entry.
 * runSystem then loops on the calling thread while the panel is displayable: it reads mouse and
 * key input, acts on boolean flags raised by button listeners, steps s (and s2 when testing) and
 * calls repaint. paintComponent draws through Sys and builds the statistics text from the History
 * buffers, and NewWindowThread starts a second panel whose loop runs on its own thread.
 */
package melravex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.jnlp.FileOpenService;
import javax.jnlp.ServiceManager;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Driver class for n-body simulation
 */
@SuppressWarnings("serial")
public class MainPanel extends JPanel
{
	int windowW=960;  // window width (pixels)
	int windowH=720;  // window height (pixels)

	Input input=new Input();

	Font monoFont;

	JPanel leftPanel;
	JPanel rightPanel;
	JToggleButton help;
	JToggleButton stat;
	JToggleButton run;
	JButton newWindow;
	JButton resetTime;
	JButton resetAll;
	JButton loadSystems;
	JButton singleStep;

	JCheckBox testMethod;
	JCheckBox showNames;
	JCheckBox showHistory;
	JCheckBox showVel;
	JCheckBox showAccel;
	JCheckBox followBox;

	ScrollList methodList;
	ScrollList systemList;
	ScrollList particleList;

	NumberSelector hSelector;
	NumberSelector stepsSelector;
	NumberSelector fpsSelector;

	JFileChooser fc;
	FileOpenService fos;

	JFrame helpFrame;
	JTextArea helpTextArea;
	JScrollPane helpScrollPane;

	JFrame statFrame;
	JTextArea statTextArea;
	JScrollPane statScrollPane;
	/**
	 * Set when steps, a reset or a newly selected particle make the statistics text stale; cleared
	 * once paintComponent rebuilds that text.
	 */
	boolean statsChanged=true;
	/**
	 * -1 matches no list index, so the first particle selected always counts as a change.
	 */
	int oldParticle=-1;

	/**
	 * Button listeners only raise these flags; runSystem reads and clears them, so stepping and
	 * system replacement happen on the loop thread between frames.
	 */
	boolean stepPressed=false;
	boolean resetTimePressed=false;
	boolean resetAllPressed=false;
	boolean loadSystemsPressed=false;
	boolean hideComponents=false;

	/**
	 * False after s has stepped while testing was off; runSystem then rebuilds s2 from s before
	 * test stepping resumes.
	 */
	boolean s2UpToDate;

	Vector<Sys> sysVec=null;
	Sys s=null;   // main system
	Sys s2=null;  // secondary system updated at half step size

	/**
	 * Compared with the system list selection on each loop pass; a mismatch makes runSystem call
	 * setSystem.
	 */
	int currentSystem;  // index of current system data

	double h;
	double fps;
	int stepsPerFrame;

	/**
	 * Can be less than stepsPerFrame when a frame's stepping runs past one second.
	 */
	int steps=0;  // # of steps taken in the last frame

	/**
	 * Set in setValues as 1e9 divided by the rounded frames per second, e.g. 20 fps gives
	 * 50,000,000 ns.
	 */
	long tStep; // optimum ns between loops

	/**
	 * Mean nanoseconds per s.step over the last measuring window; kept unchanged through windows
	 * with no steps.
	 */
	long avgCalcTime; // average time for derivative calcs

	// elapsed time (in seconds) of recorded steps, used to label position history
	History timeHistory; 
	/**
	 * Stores one value per step in a fixed layout: indices 0-9 hold the latest ten steps at slot
	 * step % 10, indices 10-19 hold every 10th step, the next block every 100th, and so on.
	 * Storage grows by only ten slots per power of ten steps.
	 */
	class History
	{
		Vector <Double> d;
		static final int scale=10;

		/**
		 * Count of update calls; steps are numbered from zero, so the newest stored value is for
		 * step steps-1.
		 */
		int steps;

		History()
		{
			d=new Vector<Double>();
			steps=0;
		}

		/**
		 * Copies every value and the step count, so the copy can be updated without changing the
		 * source.
		 */
		History(History history)
		{
			d=new Vector<Double>();
			for(int i=0; i<history.size(); ++i)
				d.add(new Double(history.d.get(i)));
			steps=history.steps;
		}


		/**
		 * Steps 0-9 append. Later steps overwrite slot steps % 10, except when steps is a multiple
		 * of 10: then slot 0's value (step steps-10) is pushed into the next block, and any value
		 * it displaces moves on while the count fits that block. E.g. at steps 10, step 0's value
		 * is appended at index 10; at steps 110, step 100's value replaces step 0's at index 10,
		 * and step 0's value is appended at index 20.
		 */
		void update(Double val)
		{
			if(d.size()<scale)
				d.add(val);
			else
			{
				if((steps % scale) !=0)
					d.set(steps % scale, val);
				else
				{
					double tmp1=d.get(0);
					double tmp2=0;
					d.set(0, val);

					int n=scale;
					int mod=0;
					int place=0;

					// mod takes the values 0, 10, 110, ... as n grows tenfold, and the cascade
					// stops at the first block where steps % n differs from mod.
					while(steps>=n)
					{
						if((steps % n)==mod)
						{
							// push the displaced value into the next coarser block:
							// {n,2n,3n,...10n}, {10n,20n,30n..100n}, {100n,200n,300n..1000n},...

							if(d.size()<(place+2*scale))
								d.add(tmp1);
							else
							{
								// Slot inside the current block; at steps 110 with n 10 this is 10
								// + (10 % 10) = 10.
								int i=place+scale+((steps/n-1)%scale);
								tmp2=d.get(i);
								d.set(i, tmp1);
								tmp1=tmp2;
							}
							mod+=n;
							n*=scale;
							place+=scale;
						}
						else
							break;
					}
				}
			}
			++steps;
		}

		double get(int i)
		{
			return d.get(i);
		}

		/**
		 * Maps a display position (0 = oldest) to a storage index, so looping i from 0 to size()-1
		 * lists the values in step order. With steps 25 and size 12, positions 0 and 1 map to
		 * indices 10 and 11 (steps 0 and 10), position 2 maps to (25-10) % 10 = 5 (step 15), and
		 * position 11 maps to 4 (step 24).
		 */
		int order(int i)
		{
			int x=d.size()-i;
			if(x<=scale)
				return (steps-x) % scale;
			else
			{
				int s=steps-1;
				int place=(x-1)/scale;

				int n=scale;
				for(int j=1; j<place; ++j)
				{
					s-=n;
					n*=scale;
				}

				if((d.size()-place*scale)<=scale)
					return place*scale+i;
				else
					return place*scale+(1000-x+(s/n)) % scale;
			}
		}

		/**
		 * Turns a storage index into its step number by counting back from the newest step,
		 * steps-1. With steps 25: s is 24 and mod is 4, so slot 2 gives 22 and slot 7 gives
		 * 24-4+7-10 = 17; slots 10 and 11 give steps 0 and 10, using n as the block's spacing.
		 */
		int step(int i)
		{
			int s=steps-1;
			if(i<scale)
			{
				int mod= s % scale;

				if(i<=mod)
					return s-mod+i;
				else
					return s-mod+i-scale;
			}
			else
			{
				int place=i/scale;
				int n=scale;
				for(int j=1; j<place; ++j)
				{
					s-=n;
					n*=scale;
				}
				int mod=s % (n*scale);

				int ibase=(i-place*scale);
				if(ibase<mod/n)
					return s-mod+ibase*n;
				else
					return s-mod+ibase*n-n*scale;
			}
		}

		int size()
		{
			return d.size();
		}
	}

	/**
	 * Adds an unselected check box with white text and no background at an absolute position; it
	 * can't take focus, so keyboard input such as the space key stays with the panel.
	 */
	JCheckBox addJCheckBox(JComponent c, String name, int x, int y, int w, int h)
	{
		JCheckBox j=new JCheckBox( name, false);
		j.setOpaque(false);
		j.setForeground(Color.white);
		j.setBounds(x, y, w, h);
		j.setFocusable(false);
		c.add(j);
		return j;
	}

	JLabel addJLabel(JComponent c, String name, int x, int y, int w, int h)
	{
		JLabel j=new JLabel( name, SwingConstants.CENTER);
		j.setForeground(Color.white);
		j.setBounds(x, y, w, h);
		c.add(j);
		return j;
	}

	/**
	 * Uses zero margins so the short labels fit the narrow fixed bounds; like the check boxes, it
	 * can't take focus.
	 */
	JButton addJButton(JComponent c, String name, int x, int y, int w, int h)
	{
		JButton j=new JButton(name);
		j.setMargin(new Insets(0,0,0,0));
		j.setBounds(x, y, w, h);
		j.setFocusable(false);
		c.add(j);
		return j;
	}

	/**
	 * A label, a text field and +/- buttons that edit one double kept within [min, max]. Every
	 * change goes through setValue, which clamps the value and rewrites the field with the given
	 * format.
	 */
	class NumberSelector
	{
		JLabel label;
		JTextField field;
		JButton inc,dec;

		double value=0;
		double min=-Double.MAX_VALUE;
		double max=Double.MAX_VALUE;
		String format;


		/**
		 * Runs on Enter or when focus is lost; text that doesn't parse falls back to the current
		 * value, which setValue then writes back into the field.
		 */
		private void textToDouble()
		{
			double v;
			try
			{
				v=Double.parseDouble(field.getText());
			}
			catch(NumberFormatException n)
			{
				v=value;
			}
			setValue(v);
		}

		NumberSelector(JComponent c, String Label, String Format, 
				double Value, int x, int y, int w, int h)
		{	
			label=addJLabel( c, Label, x, y, w-20, 15);

			format=Format;
			field=new JTextField();
			field.setHorizontalAlignment(SwingConstants.RIGHT);
			setValue(Value);
			field.addActionListener(new ActionListener()
			{public void actionPerformed(ActionEvent e) {
				textToDouble(); }});

			field.addFocusListener(new FocusListener()
			{
				public void focusGained(FocusEvent event) {}
				public void focusLost(FocusEvent e) { textToDouble(); }
			}); 
			field.setBounds(x, y+15, w-20, h-15);
			c.add(field);

			inc=addJButton( c, "+", x+w-20, y, 20, h/2);
			inc.setFocusable(false);
			inc.addActionListener(new ActionListener()
			{public void actionPerformed(ActionEvent e) {
				// Each press multiplies the value by 10^0.2 (about 1.585), so five presses change
				// it tenfold; the - button divides by the same factor.
				setValue(value*Math.pow(10,0.2)); }});

			dec=addJButton(c, "-", x+w-20, y+h-h/2, 20, h/2);
			dec.setFocusable(false);
			dec.addActionListener(new ActionListener()
			{public void actionPerformed(ActionEvent e) {
				setValue(value/Math.pow(10,0.2)); }});
		}

		/**
		 * Only later setValue calls use the new limit; the current value isn't clamped again.
		 */
		void setMinimum(double Min)
		{
			min=Min;
		}

		void setMaximum(double Max)
		{
			max=Max;
		}

		void setValue(double Value)
		{
			value=Value;
			if(value<min)
				value=min;
			else
				if(value>max)
					value=max;
			field.setText(String.format(format,value));
		}

		double getValue()
		{
			return value;
		}
	}

	class ScrollList
	{
		JLabel label;
		JList list;
		JScrollPane pane;

		ScrollList(JComponent  c, String title, 
				Object[] items, int x, int y, int w, int h)
		{
			// Keeps the scroll pane at least 15 px tall below the 15 px title label.
			if(h<30)
				h=30;

			label=addJLabel(c, title, x, y, w, 15);

			list=(items==null)?(new JList()):(new JList(items));
			list.setFocusable(false);
			pane=new JScrollPane(list);
			pane.setBounds(x, y+15, w, h-15);
			c.add(pane);
		}

		void setBounds(int x, int y,int w, int h)
		{
			label.setBounds(x,  y, w, 15);
			pane.setBounds(x, y+15, w, h-15);
		}
	}

	public MainPanel()
	{
		// With no layout manager, every child keeps the pixel bounds given here; the left panel
		// sits at x 0 and the right panel 120 px from the right edge.
		setLayout(null);
		setBackground(Color.black);
		setPreferredSize(new Dimension(windowW, windowH));
		input.allowKeyRepeat(false);
		input.addComponent(this);

		// try to load font
		try
		{
			// If the font can't be loaded, monoFont stays null and the text areas keep their
			// default font.
			InputStream is= getClass().getResourceAsStream("SVBasicManual.ttf");

			monoFont=Font.createFont(Font.TRUETYPE_FONT,is).deriveFont(15.0f);
		}
		catch(Exception e)
		{
			monoFont=null;
		}

		// Main panel on left side
		leftPanel=new JPanel();   // panel with main buttons/info
		leftPanel.setBounds(0, 0, 120, 720);
		leftPanel.setOpaque(false);
		leftPanel.setLayout(null);
		add(leftPanel);

		help=new JToggleButton("Help / About");
		help.setMargin(new Insets(0,0,0,0));
		help.setBounds(15, 5, 95, 30);
		help.setFocusable(false);
		leftPanel.add(help);

		stat=new JToggleButton("Statistics");
		stat.setMargin(new Insets(0,0,0,0));
		stat.setBounds(15, 40, 95, 30);
		stat.setFocusable(false);
		leftPanel.add(stat);

		newWindow=addJButton(leftPanel, "New Window", 15, 75, 95, 30);
		newWindow.addActionListener(new ActionListener()
		{public void actionPerformed(ActionEvent e) {
			// Pauses this window before opening another, whose loop runs on its own thread.
			run.setSelected(false);
			NewWindowThread w=new NewWindowThread( 
					getLocation().x+25, getLocation().y+25);
			(new Thread(w)).start();}});

		resetTime=addJButton(leftPanel, "Reset Time", 15, 115, 95, 30);
		resetTime.addActionListener(new ActionListener()
		{public void actionPerformed(ActionEvent e) {
			resetTimePressed=true; }});

		resetAll=addJButton(leftPanel, "Reset All", 15, 150, 95, 30);
		resetAll.addActionListener(new ActionListener()
		{public void actionPerformed(ActionEvent e) {
			resetAllPressed=true; }});

		run=new JToggleButton("Run / Pause",true);
		run.setMargin(new Insets(0,0,0,0));
		run.setBounds(15, 190, 95, 30);
		run.setFocusable(false);
		leftPanel.add(run);

		singleStep=addJButton(leftPanel, "Single Step", 15, 225, 95, 30);
		singleStep.addActionListener(new ActionListener()
		{public void actionPerformed(ActionEvent e) {
			stepPressed=true;
			run.setSelected(false); }});

		hSelector=new NumberSelector(leftPanel, "Step Size(s)", 
				"%12.6E", 0.1, 5, 270, 115, 40);

		stepsSelector=new NumberSelector(leftPanel, "Steps / Frame", 
				"%12.0f", 1, 5, 325, 115, 40);
		stepsSelector.setMinimum(1);

		fpsSelector=new NumberSelector(leftPanel, "Frames / Sec", 
				"%12.0f", 20, 5, 380, 115, 40);
		fpsSelector.setMinimum(1);

		methodList=new ScrollList( leftPanel, "Step Method", 
				Sys.Method.values(), 5, 430, 115, 215);

		{
			// The list is built from Method.values(), so the ordinal of CHIN4C is also its list
			// index.
			int methodIndex=Sys.Method.CHIN4C.ordinal();
			methodList.list.setSelectedIndex(methodIndex);
			methodList.list.ensureIndexIsVisible(methodIndex);
		}

		testMethod=addJCheckBox(leftPanel, "Test Method", 14, 655, 100, 15);

		addJLabel(leftPanel, "Accuracy Using", 12, 672, 100, 15);
		addJLabel(leftPanel, "Half Step Size", 12, 689, 100, 15);

		// right panel with list of systems and particles to control
		rightPanel=new JPanel();  // panel with list, check, labels
		rightPanel.setBounds( windowW-120, 0, 120, 720);
		rightPanel.setOpaque(false);
		rightPanel.setLayout(null);
		add(rightPanel);

		// attempt to create file chooser
		try
		{ 
			// When fc is null, runSystem loads files through the JNLP FileOpenService instead.
			fc=new JFileChooser(new File(".")); 
		} 
		catch(Exception e) 
		{
			fc=null; 
		}

		loadSystems=addJButton(rightPanel, "Load Systems", 10, 5, 95, 30);
		loadSystems.addActionListener(new ActionListener()
		{public void actionPerformed(ActionEvent e) {
			loadSystemsPressed=true; }});

		systemList=new ScrollList( rightPanel, "Particle System", 
				null, 0, 45, 115, 180);

		particleList=new ScrollList( rightPanel, "Particle List", 
				null, 0, 235, 115, 165);

		showNames=addJCheckBox(rightPanel, "show names", 5, 403, 120, 20);
		showHistory=addJCheckBox(rightPanel, "show history", 5, 423, 120, 20);

		showVel=addJCheckBox(rightPanel, "show velocity", 5, 443, 120, 20);
		showAccel=addJCheckBox(rightPanel, "show accel.", 5, 463, 120, 20);

		followBox = addJCheckBox(rightPanel, "follow", 23, 548, 80, 20);

		// full help text
		helpTextArea=new JTextArea();
		helpTextArea.setEditable(false);

		helpTextArea.setBorder(BorderFactory.createEmptyBorder(16,16,0,0)); 
		if(monoFont!=null)
			helpTextArea.setFont(monoFont);

		helpScrollPane = new JScrollPane(helpTextArea);

		helpFrame=new JFrame();
		helpFrame.setTitle("N-Body Simulation Help/About");
		helpFrame.add(helpScrollPane);

		helpFrame.addWindowListener(new WindowAdapter()
		{public void windowClosing(WindowEvent e) {
			// Clearing the toggle matters: if it stayed selected, paintComponent would show the
			// frame again on the next repaint.
			help.setSelected(false);}});

		// load help text
		try 
		{
			// Any read failure, including a missing resource, puts an error line in the help text
			// instead of stopping construction.
			InputStream is =getClass().getResourceAsStream("help.txt");
			BufferedReader in=new BufferedReader(new InputStreamReader(is));
			String line;
			while((line=in.readLine())!=null)
				helpTextArea.append(line+"\n");
			in.close();
		} 
		catch(Exception e) 
		{
			helpTextArea.append("error reading help.txt\n");
		}

		statTextArea=new JTextArea(); // stats
		statTextArea.setEditable(false);

		statTextArea.setBorder(BorderFactory.createEmptyBorder(16,16,0,0)); 
		if(monoFont!=null)
			statTextArea.setFont(monoFont);

		statScrollPane = new JScrollPane(statTextArea);

		statFrame=new JFrame();
		statFrame.setTitle("N-Body Simulation Statistics");
		statFrame.add(statScrollPane);
		statFrame.setResizable(true);

		statFrame.addWindowListener(new WindowAdapter()
		{public void windowClosing(WindowEvent e) {
			stat.setSelected(false);}});

		// load systems
		if(!readSystems(this.getClass().getResourceAsStream("systems.txt")))
		{
			// When systems.txt can't be read, a placeholder system named after the error is
			// installed, so setSystem still finds an entry at index 0.
			Sys sys=new Sys();

			sys.sysName="error loading systems.txt";

			sys.showNames=true;

			sys.addPolar(sys.sysName, -0.1, 0, 0, 0, 0, 0, Color.black);

			sysVec=new Vector<Sys>();

			sysVec.add(sys);

			String[] names={sys.sysName};
			systemList.list.setListData(names);
			systemList.list.setSelectedIndex(0);
		}
		// setSystem pushes the system's step size, steps and fps into the selectors; setValues
		// then reads them back, so h, stepsPerFrame and tStep hold the clamped values.
		setSystem();

		// set values in case invalid input
		setValues();
	} // end of constructor


	public void centerString(Graphics g, String text, int x, int y)
	{
		// Centers the text on x using the current font's width; y is the baseline.
		g.drawString(text, x-g.getFontMetrics().stringWidth(text)/2, y);
	}

	@Override
	public void paintComponent(Graphics g)
	{
		// The size is read again on each paint; only a change in width moves the right panel.
		windowH=getHeight();

		if(windowW!=getWidth())
		{
			windowW=getWidth();
			rightPanel.setBounds( windowW-120, 0, 120, 720);
		}

		if(hideComponents)
		{
			leftPanel.setVisible(false);
			rightPanel.setVisible(false);
		}
		else
		{
			leftPanel.setVisible(true);
			rightPanel.setVisible(true);
		}

		if(help.isSelected())
		{
			if(!helpFrame.isVisible())
			{
				// Size and position are set only when the frame opens, so a user's later moves or
				// resizes aren't undone on every repaint.
				helpFrame.setSize( 700, 700);

				Point p=getLocationOnScreen();
				helpFrame.setLocation(p.x+130, p.y+10);

				helpFrame.setVisible(true);
			}
		}
		else
			helpFrame.setVisible(false);

		if(stat.isSelected())
		{		
			if(!statFrame.isVisible())
			{
				statFrame.setSize( 700, 700);

				Point p=getLocationOnScreen();
				statFrame.setLocation(p.x+130, p.y+10);

				statFrame.setVisible(true);
			}
		}
		else
			statFrame.setVisible(false);

		super.paintComponent(g);

		try
		{ 
			// -1 when no particle is selected, which skips following and the info text.
			int p=particleList.list.getSelectedIndex();

			if(followBox.isSelected() && p>=0)
				s.follow(s.r.get(p));

			s.setGraphics(g, windowW, windowH);

			s.drawParticles(h, p, showVel.isSelected(), showAccel.isSelected(), 
					showNames.isSelected(), testMethod.isSelected(), 
					showHistory.isSelected(), s2);

			if( input.mouseDown(1) || input.mouseDown(3))
				s.drawAxes();

			if(!hideComponents)
			{
				// show text info
				p=particleList.list.getSelectedIndex();
				if(p>=0)
				{
					// show statistics in right side panel
					// label text
					g.setFont(showNames.getFont());
					g.setColor(Color.white);
					centerString(g, "System:", windowW-60, 497);
					centerString(g, "Particle:", windowW-60, 532);
					centerString(g, "Steps / Frame:", windowW-60,  585);
					centerString(g, "Frames / Sec:", windowW-60, 620);
					centerString(g, "Step Method:", windowW-60, 655);
					centerString(g, "Elapsed Time(s):", windowW-60, 690);

					g.setColor(new Color( 180, 200, 255));
					centerString(g, ""+systemList.list.getSelectedValue(), windowW-60, 512);
					centerString(g, ""+s.name.get(p), windowW-60, 547);
					centerString(g, ""+steps, windowW-60, 600);
					centerString(g, String.format("%3.1f",fps), windowW-60, 635);
					centerString(g, ""+methodList.list.getSelectedValue(), windowW-60, 670);
					centerString(g, String.format("%12.6e",s.getElapsedTime()),windowW-60, 705);

					if(p!= oldParticle)
					{
						statsChanged=true; // new particle selected
						oldParticle=p;
					}

					// The text is rebuilt only while the statistics frame is open and something
					// has changed, not on every frame.
					if(statFrame.isVisible() && statsChanged)
					{
						statsChanged=false;

						// build statistics text
						String text="History for " + s.name.get(p) + ":\n";

						text+="  step     time(s)           x(m)           y(m)           z(m)";

						if(testMethod.isSelected())
							text+= "        dr(m)\n";
						else
							text+= "\n";

						// Walks the particle history from oldest to newest through order, then
						// reads timeHistory at the same storage index; the time and position
						// columns line up only while both Histories have had the same number of
						// updates.
						for(int i=0;i<s.history.get(p).size();++i)
						{
							int order = s.history.get(p).order(i);
							int step  = s.history.get(p).step(order);
							double time = timeHistory.get(order);
							Vec3d r = s.history.get(p).get(order);

							text+=String.format("%6d %13.6e  (%14.7e,%14.7e,%14.7e)", 
									step, time, r.x, r.y, r.z);

							// if using test method, show divergence from secondary system
							if(testMethod.isSelected())
							{
								// dr is the straight-line distance between this position and the
								// test system's position at the same history index.
								Vec3d diff=r.subtract(s2.history.get(p).get(order));
								double dr=Math.sqrt(diff.scalarProduct(diff));
								text+=String.format("%9.1e\n", dr);
							}
							else
								text+="\n";
						}

						text+="Particle       : "+ s.name.get(p) + "\n";
						text+="Step           : "+ s.history.get(p).steps +"\n";
						text+=String.format( "Elapsed time(s):%15.8e\n", s.getElapsedTime());
						text+=String.format( "Mass(kg)       :%15.8e\n", s.m.get(p));
						text+=String.format( "Position(m)        :  (%14.7e,%14.7e,%14.7e)\n", s.r.get(p).x,s.r.get(p).y,s.r.get(p).z);
						text+=String.format( "Velocity(m/s)      :  (%14.7e,%14.7e,%14.7e)\n", s.v.get(p).x,s.v.get(p).y,s.v.get(p).z);
						text+=String.format( "Acceleration(m/s^2):  (%14.7e,%14.7e,%14.7e)\n", s.a.get(p).x,s.a.get(p).y,s.a.get(p).z);
						text+=String.format( "Average calculation time for %s (ns): %,d\n", methodList.list.getSelectedValue(), avgCalcTime);

						statTextArea.setText(text);
					}
				}
			}
		} catch(Exception e){}
	}

	// read values from numbers in left panel
	void setValues()
	{
		// Steps per frame and fps are rounded to whole numbers; the selectors' minimum of 1 keeps
		// fps from being zero in the division.
		h=hSelector.getValue();
		stepsPerFrame=(int)Math.round(stepsSelector.getValue());
		double d=Math.round(fpsSelector.getValue());
		tStep=(long)( 1e9/d); // number of ns frames should take
	}

	void showLoadErrorMessage(String text)
	{
		JOptionPane.showMessageDialog(this, text,
				"Load Error", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows the loader's error text and returns false when SysLoader returns null. Otherwise it
	 * replaces sysVec, refills the system list and selects entry 0, which the caller loads with
	 * setSystem.
	 */
	boolean readSystems(InputStream is)
	{
		SysLoader sysLoader=new SysLoader();
		Vector<Sys> vec=sysLoader.readFile(is);
		if(vec==null)
		{
			showLoadErrorMessage(sysLoader.errorText);
			return false;
		}
		else
		{
			sysVec=vec;
			String[] names=new String[sysVec.size()];
			for(int i=0;i<sysVec.size();++i)
				names[i]=sysVec.get(i).sysName;
			systemList.list.setListData(names);
			systemList.list.setSelectedIndex(0);
			return true;
		}
	}

	// load selected system and reset time history
	void setSystem()
	{
		// set up system history
		timeHistory=new History();

		// Copy selected system data to s. These objects contain list of
		// particles and variables, but are fairly small except for history.
		currentSystem = systemList.list.getSelectedIndex();
		s=new Sys(sysVec.get(currentSystem));

		hSelector.setValue(s.stepSize);
		stepsSelector.setValue(s.steps);
		fpsSelector.setValue(s.fps);
		showNames.setSelected(s.showNames);

		// set up secondary system in same way
		s2=new Sys(s);
		// Marks s2 as matching s, so test stepping can start without rebuilding it.
		s2UpToDate=true;

		particleList.list.setListData(s.name);
		// Selecting particle 0 gives the info panel and statistics a particle at once; follow is
		// turned off for the new system.
		particleList.list.setSelectedIndex(0);
		particleList.list.ensureIndexIsVisible(0);
		followBox.setSelected(false);
		statsChanged=true;
	}

	// Main simulation loop: handles input, steps the system and repaints; returns once the
	// window is disposed
	void runSystem()
	{
		requestFocusInWindow();  // request keyboard during mouse rotate

		// time frame start
		input.poll();
		int oldMouseX=input.mouseX();
		int oldMouseY=input.mouseY();

		// tStop is the scheduled end of the current frame. Each pass moves it forward by tStep
		// from the previous schedule, not from the current time, which keeps a steady frame rate.
		long tStop=System.nanoTime();

		long frameCount=0;
		long fpsStart=tStop;

		long calcCount=0;
		long calcTime=0;

		// get input and set graphics if needed
		while(isDisplayable())
		{        
			long tStart=tStop;
			tStop+=tStep; // ideal for 'step' to be called fps times / sec.

			// scan keys and do actions
			input.poll();

			if(input.mouseDown(1)) // main mouse button
			{
				requestFocusInWindow();  // reclaim focus from components

				// check for new selected item
				if(input.mousePressed(1))
				{
					// -1 means no particle is under the click, so the current selection stays.
					int i=s.getSelectedParticle
							(input.mouseX(),input.mouseY());
					if(i!=-1)
					{
						particleList.list.setSelectedIndex(i);
						particleList.list.ensureIndexIsVisible(i);
					}
				}

				if(followBox.isSelected())
				{
					Vec3d r=s.r.get(particleList.list.getSelectedIndex());
					// Drag angle is 360 degrees per panel height: at 720 px high, a 10 px drag
					// pivots 5 degrees about the followed particle.
					double scale=360.0/getHeight();
					s.pivotUp(r,scale*(input.mouseY()-oldMouseY));
					s.pivotRight(r,scale*(oldMouseX-input.mouseX()));
				}
				else
				{
					s.scaleMoveUp(input.mouseY()-oldMouseY);
					s.scaleMoveRight(oldMouseX-input.mouseX());
				}
			}
			else
				if(input.mouseDown(3)) // second mouse button
				{
					// over all rotation (deg/screen) depends on page size
					requestFocusInWindow();  // reclaim focus to get wheel event
					int dx=input.mouseX()-oldMouseX;
					int dy=input.mouseY()-oldMouseY;

					// The larger drag axis wins, and ties rotate. Vertical drags zoom by 0.99 per
					// pixel (dy 10 gives about 0.904); horizontal drags rotate, with the direction
					// reversed in the lower half of the window.
					if(dy*dy>dx*dx)
						s.zoom(Math.pow( 0.99, dy));
					else
					{
						double scale=dx*360.0/getHeight();
						if(input.mouseY()>(windowH/2))  
							s.rotateClockwise(scale); // counter clockwise if below
						else
							s.rotateClockwise(-scale); // clockwise if above
					}
				}

			oldMouseX=input.mouseX();
			oldMouseY=input.mouseY();

			if(input.keyPressed(KeyEvent.VK_SPACE))
				hideComponents=!hideComponents;

			// Only one of load, full reset or time reset is handled per pass, in that order; any
			// other raised flag stays set for a later pass.
			if(loadSystemsPressed)
			{
				if(fc != null)
				{				
					try
					{
						int returnVal=fc.showOpenDialog(this);
						if(returnVal==JFileChooser.APPROVE_OPTION)
						{
							if( readSystems(new FileInputStream(fc.getSelectedFile())))
								setSystem();
						}
					}
					catch(Exception e)
					{
						showLoadErrorMessage("Unable to Load Files");
					}
				}
				else
				{
					try
					{
						// Any failure in the service lookup, the dialog or the read shows the same
						// generic load error.
						fos=(FileOpenService)ServiceManager.lookup("javax.jnlp.FileOpenService");
						if(readSystems( fos.openFileDialog(null,null).getInputStream()))
							setSystem();
					}
					catch(Exception e)
					{
						showLoadErrorMessage("Unable to Load Files");
					}
				}
				loadSystemsPressed=false;
			}
			else
				if(resetAllPressed||currentSystem!=systemList.list.getSelectedIndex())
				{
					setSystem();
					resetAllPressed=false;
				}
				else
					if(resetTimePressed)
					{
						// Restarts s from the same sysVec entry but, unlike setSystem, keeps the
						// selectors' current step size, steps and fps.
						timeHistory=new History();
						s=new Sys(sysVec.get(currentSystem));
						s2=new Sys(s);
						s2UpToDate=true;
						statsChanged=true;
						resetTimePressed=false;
					}

			// check for parameter changes
			setValues();

			// check for steps to take
			int stepsMax=0;
			// Single Step takes exactly one step even while paused; otherwise steps run only while
			// Run is selected.
			if(stepPressed)
			{
				stepsMax=1;
				stepPressed=false;
			}
			else
				if(run.isSelected())
					stepsMax=stepsPerFrame;

			// set calculation step methods
			s.setStepMethod((Sys.Method)methodList.list.getSelectedValue());

			boolean doTestMethod=testMethod.isSelected();

			if(doTestMethod)
			{
				s2.setStepMethod((Sys.Method)methodList.list.getSelectedValue());
				// If s stepped while testing was off, s2 is rebuilt from s so the comparison
				// starts from the current state.
				if(!s2UpToDate)
				{
					s2=new Sys(s);
					s2UpToDate=true;
				}
			}

			int i;
			for(i=0;i<stepsMax;++i)
			{
				long t0=System.nanoTime();  // measure calculation time
				// tStart is the frame's scheduled start, so once stepping reaches one second past
				// it, the rest of the frame's steps are dropped.
				if(t0-tStart>=1000000000) // truncate stepMax if low fps
					break;
				// record time before step taken
				timeHistory.update(s.getElapsedTime());
				s.step(h);
				calcTime+=System.nanoTime()-t0;
				++calcCount;
				statsChanged=true;
				if(doTestMethod) // if testing, take secondary steps if needed
					s2.step(h/2, 2);
				else
					s2UpToDate=false;
			}
			steps=i;

			// update accelerations for graphics purposes
			s.calc_a(s.r, s.a);

			// draw everything after possible updates
			repaint();

			// record frame rate
			++frameCount;

			long nanoTime=System.nanoTime();

			// Frame rate and mean step time are measured over windows of just over a second; e.g.
			// 21 frames in 1.05e9 ns gives an fps of 20.0.
			if(nanoTime-fpsStart>1000000000)
			{
				fps=frameCount*1e9/(nanoTime-fpsStart);
				frameCount=0;
				fpsStart=nanoTime;

				if(calcCount>0)
				{
					avgCalcTime=calcTime/calcCount;
					calcCount=0;
					calcTime=0;
				}
			}

			// delay >= tStep ns between repaints
			long t=tStop-nanoTime;

			// t / 1e6 gives whole milliseconds and t % 1e6 the leftover nanoseconds, e.g. t
			// 12,345,678 sleeps 12 ms plus 345,678 ns. When the loop is behind by more than one
			// frame, tStop jumps to now, so frames aren't run back to back to catch up.
			if(t>0)
			{
				try
				{ 
					// sleep args are ms and extra ns      
					Thread.sleep((long)( t/1e6), (int)(t%1e6));
				}catch(Exception e){e.printStackTrace();}
			}
			else
				if(t<-tStep)
					tStop=nanoTime;
		} // end of while displayable
	} // end of runSystem


	// Class for opening additional windows
	class NewWindowThread  extends JFrame implements Runnable
	{
		MainPanel mainPanel;

		public NewWindowThread(int x, int y)
		{
			// Builds and shows the frame on the calling thread; its panel's loop starts only when
			// run executes on the new thread.
			this.setTitle("N-Body Simulation (new window)");
			mainPanel=new MainPanel();
			add(mainPanel);

			pack();
			setLocation(x,y);
			// closing disposes the window, which ends its loop and thread
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setVisible(true);
		}

		/**
		 * Runs the new window's loop on this thread till it is closed, leaving the caller's loop
		 * running in parallel.
		 */
		public void run()
		{
			mainPanel.runSystem(); // this creates a new system independent from original
		}
	}
}
