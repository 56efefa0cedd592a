/*
 * Lets the user create an open preventative job for an asset, with a description and a priority,
 * and save it to the local database. The constructor loads the assets for the dropdown and the
 * single Parameters row before prepareView builds the form. Picking a priority or an asset can
 * turn on showTeams, which adds a team picker filled from the AssetTeams rows of the selected
 * asset. OK checks the inputs in a fixed order, saves the job and opens PreventativeScreen on it.
 * Back opens PreventativeMenu.
 */
package emc.userapp.jobs.forms;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.dialogs.HintTextField;
import app.dialogs.SelectionField;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.main.screens.assets.AssetDropdowns;
import emc.userapp.tables.Assets;
import emc.userapp.tables.AssetTeams;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.Parameters;

import com.codename1.ui.Button;
import com.codename1.ui.ComboBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.list.DefaultListModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("serial")
public class NewPreventativeJobForm extends BaseScreen{
	
	/**
	 * Replaced by a new ComboBox each time a listener rebuilds the team row, so read it only after
	 * the last rebuild, as OK does.
	 */
	private ComboBox teamPicker;
	/**
	 * Set by the priority and asset listeners; nothing in this class sets it back to false, so
	 * once the team row appears it stays for the life of the form.
	 */
	private boolean showTeams = false;
	/**
	 * Team ids of the selected asset, rebuilt from AssetTeams whenever the team row is refreshed;
	 * a failed query leaves the previous list in place.
	 */
	private List<String> teamIds = new ArrayList<>();
	/**
	 * Stays null if the asset query throws, because the exception is swallowed.
	 */
	private List<Assets> assets;
	/**
	 * Null if the Parameters query fails; every read of its flags checks for null first.
	 */
	private Parameters settings;
	
	public NewPreventativeJobForm() {
		super("New Preventative",true,false);
		
		//get all the open preventative jobs
		QueryBuilder builder = new QueryBuilder(StatementType.SELECT,Jobs.class);
		builder.addCondition(Jobs.class,"jobType", ComparisonOperator.EQUALS,"Preventative");
		builder.addCondition(Jobs.class,"jobStatus", ComparisonOperator.EQUALS,"Open");
		
		try {
			AppBootstrap.getDatabase().selectList(builder, Jobs.class);
		} catch (WrappedException e) {/* ignore */}
		
		// get all assets from db
		builder = new QueryBuilder(StatementType.SELECT,Assets.class);
		// A failure here only leaves assets null; the form is still built.
		try {
			this.assets = AppBootstrap.getDatabase().selectList(builder, Assets.class);
		} catch (WrappedException e) {/* ignore */}
		
		// get settings
		builder = new QueryBuilder(StatementType.SELECT,Parameters.class);
		try {
			// selectOne takes a single row, so only one Parameters record is used for the send
			// flags.
			this.settings = AppBootstrap.getDatabase().selectOne(builder, Parameters.class);
		} catch (WrappedException e) {/* ignore */}
		
		
		prepareView();
		revalidate();
	}

	@Override
	protected void prepareView() {
		setLayout(new BorderLayout());

		final Container centerPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		centerPanel.setScrollableY(true);
		
		// Created once and shared by both listeners, so it can be moved to the end of the panel
		// instead of being duplicated.
		Label teamLabel = new Label("Team");
		
		// create your list control, add your text list model.
		
		teamPicker = new ComboBox<>(new DefaultListModel(teamIds));

		// create the text field's
		final HintTextField priority = new HintTextField("Proirity");
		// These two values are the only ones the listeners compare, ignoring case, to decide
		// whether the team row is needed.
		priority.setStrings("Finding","Critical");

		
		final SelectionField assetTb = AssetDropdowns.buildDropdown(assets);
		assetTb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// The displayed text is checked for blank here, while the team query below uses
				// getSelectedKey; both have to be filled in.
				String assetNo = ((SelectionField)ev.getComponent()).getText();
				// Nothing happens until a priority is chosen.
				if(!DataUtils.isBlank(priority.getSelectedString())){
					if(!DataUtils.isBlank(assetNo) && "Finding".equalsIgnoreCase(priority.getSelectedString())){
						// equals(true) autoboxes to Boolean.TRUE, so only a stored true turns the
						// picker on.
						if(settings != null && settings.sendFinding.value.equals(true)){
							showTeams = true;
						}
					}else if(!DataUtils.isBlank(assetNo) && "Critical".equalsIgnoreCase(priority.getSelectedString())){
						if(settings != null && settings.sendCritical.value.equals(true)){
							showTeams = true;
						}
					}
					// The selected key is the asset number matched against AssetTeams.assetNumber.
					if(showTeams && !DataUtils.isBlank(assetTb.getSelectedKey())){
						//find the team for the selected asset
						
						QueryBuilder builder = new QueryBuilder(StatementType.SELECT,AssetTeams.class);
						builder.addCondition(AssetTeams.class,"assetNumber", ComparisonOperator.EQUALS, assetTb.getSelectedKey());
						
						try {
							List<AssetTeams> assetTeams = AppBootstrap.getDatabase().selectList(builder, AssetTeams.class);
							//create a list of the assets teams
							teamIds = new ArrayList<>();
							for(AssetTeams team:assetTeams){
								// Rows with no team id are skipped, so the picker can end up empty
								// even when rows exist.
								if(team.teamId.value != null) 
									teamIds.add((String)team.teamId.value);
							}
						} catch (WrappedException e) {/* ignore */}
						
						// The old picker has to be removed before the field is pointed at a new
						// ComboBox; afterwards contains would test the new instance and the old
						// one would stay on screen.
						if(centerPanel.contains(teamPicker)){
							centerPanel.removeComponent(teamPicker);
						}
						
						teamPicker = new ComboBox<>();
						for(String teamId:teamIds){
							teamPicker.addItem(teamId);
						}
						// Removing and re-adding the label moves it to the end, below Priority, so
						// that label and picker stay together as the last row.
						if(!centerPanel.contains(teamLabel)){
							centerPanel.add(teamLabel);
						}else{
							centerPanel.removeComponent(teamLabel);
							centerPanel.add(teamLabel);
						}
						// The picker was just created and is not in the panel yet, so in practice
						// it is appended straight after the label.
						if(!centerPanel.contains(teamPicker)){
							centerPanel.add(teamPicker);
						}else{
							centerPanel.removeComponent(teamPicker);
							centerPanel.add(teamPicker);
						}
						centerPanel.revalidate();
					}
				}
			}
		});
		
		
		final TextField description = new TextField();
		description.setConstraint(TextArea.INITIAL_CAPS_SENTENCE);
		
		if(teamIds == null){
			teamIds = new ArrayList<>();
		}
		
		
		// Mirrors the asset listener, but reads the chosen priority from the event's component
		// instead of the field.
		priority.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				String text = ((Label)ev.getComponent()).getText();
				
				// "Finding" is gated by sendFinding and "Critical" by sendCritical; other
				// priorities never turn the picker on.
				if(!DataUtils.isBlank(text) && "Finding".equalsIgnoreCase(text)){
					if(settings != null && settings.sendFinding.value.equals(true)){
						showTeams = true;
					}
				}else if(!DataUtils.isBlank(text) && "Critical".equalsIgnoreCase(text)){
					if(settings != null && settings.sendCritical.value.equals(true)){
						showTeams = true;
					}
				}
				// If no asset is chosen yet, the team row is only built later, when the asset
				// listener fires with this priority already set.
				if(showTeams && !DataUtils.isBlank(assetTb.getSelectedKey())){
					//find the team for the selected asset
					
					QueryBuilder builder = new QueryBuilder(StatementType.SELECT,AssetTeams.class);
					builder.addCondition(AssetTeams.class,"assetNumber", ComparisonOperator.EQUALS, assetTb.getSelectedKey());
					
					try {
						List<AssetTeams> assetTeams = AppBootstrap.getDatabase().selectList(builder, AssetTeams.class);
						//create a list of the assets teams
						teamIds = new ArrayList<>();
						for(AssetTeams team:assetTeams){
							if(team.teamId.value != null) 
								teamIds.add((String)team.teamId.value);
						}
					} catch (WrappedException e) {/* ignore */}
					
					if(centerPanel.contains(teamPicker)){
						centerPanel.removeComponent(teamPicker);
					}
					
					teamPicker = new ComboBox<>();
					for(String teamId:teamIds){
						teamPicker.addItem(teamId);
					}
					if(!centerPanel.contains(teamLabel)){
						centerPanel.add(teamLabel);
					}else{
						centerPanel.removeComponent(teamLabel);
						centerPanel.add(teamLabel);
					}
					if(!centerPanel.contains(teamPicker)){
						centerPanel.add(teamPicker);
					}else{
						centerPanel.removeComponent(teamPicker);
						centerPanel.add(teamPicker);
					}
					centerPanel.revalidate();
				}
			}
		});
		
		// create some labels
		Component description_label = new Label("Description");
		Component asset_label = new Label("Select Asset");
		Component priority_label = new Label("Priority");
		
		// All four labels, the team label included, get the same foreground colour.
		description_label.getAllStyles().setFgColor(0xFF6600);
		asset_label.getAllStyles().setFgColor(0xFF6600);
		priority_label.getAllStyles().setFgColor(0xFF6600);
		teamLabel.getAllStyles().setFgColor(0xFF6600);

		
		// add the labels and fields to the center container
		centerPanel.setScrollableY(true);
		// Fields are added in asset, description, priority order; the team row, when it appears,
		// is appended after them.
		centerPanel.add(asset_label);
		centerPanel.add(assetTb);
		centerPanel.add(description_label);
		centerPanel.add(description);
		centerPanel.add(priority_label);
		centerPanel.add(priority);
		
		// showTeams is still false while the view is first built, so the team row is only added
		// later by the listeners.
		if(showTeams){
			centerPanel.add(teamLabel);
			centerPanel.add(teamPicker);
		}
		
		add("Center", centerPanel);

		final Container southPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		centerPanel.setScrollableY(true);
		
		final Button okButton = new Button("OK");
		// Each failed check shows a message and returns, so the job is only built when every check
		// passes.
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				
				// open the preventative screen for a new job with the parameters supplied
				Jobs newJob = new Jobs();
				// The selected key, not the displayed text, is both checked and stored as the
				// job's asset number.
				if(DataUtils.isBlank(assetTb.getSelectedKey())){
					// asset not selected
					Dialogs.showMessage("Select Asset", "Please select asset.");
					return;
				}
				
				if(DataUtils.isBlank(description.getText())){
					// no description entered
					Dialogs.showMessage("Job description", "Please enter job description.");
					return;
				}
				
				if(DataUtils.isBlank(priority.getSelectedString())){
					// no priority provided
					Dialogs.showMessage("Job Priority", "Please select the priority.");
					return;
				}
				
				//we need to check that the asset provided is an actual one in Fleetdesk
				QueryBuilder builder = new QueryBuilder(StatementType.SELECT,Assets.class);
				// Looks up the selected key again so that a key not present in Assets is rejected.
				builder.addCondition(Assets.class,"assetNo", ComparisonOperator.EQUALS, assetTb.getSelectedKey());
				Assets asset = null;
				try {
					asset = AppBootstrap.getDatabase().selectOne(builder, Assets.class);
				} catch (WrappedException e) {/* ignore */}
				// Null both when no row matches and when the query throws.
				if(asset == null){
					Dialogs.showMessage("Select Asset", "You may not create a job for an asset that does not exist in Fleetdesk.");
					return;
				}
				
				newJob.jobType.set("Preventative");
				newJob.jobStatus.set("Open");
				newJob.assetNo.set(assetTb.getSelectedKey());
				newJob.jobDescription.set(description.getText());
				// The job date is the moment OK is pressed.
				newJob.jobDate.set(new Date());
				newJob.jobPriority.set(priority.getSelectedString());
				// Without the team row no team id is written, so teamId keeps whatever a new Jobs
				// holds.
				if(showTeams){
					// set the team id
					newJob.teamId.set(teamPicker.getSelectedItem());
				}
				try {
					// PreventativeScreen is only opened after the save succeeds; a QueryException
					// leaves the user on this form with an error message.
					AppBootstrap.getDatabase().save(newJob);
					new PreventativeScreen(newJob);
				} catch (QueryException e) {
					Dialogs.showMessage("failed", "Failed to create Job.");
				}
			}
		});
		
		Button backButton = new Button("Back");
		backButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				new PreventativeMenu();
			}
		});
		
		
		southPanel.add(okButton);
		southPanel.add(backButton);
		add("South",southPanel); // south
	}
}
