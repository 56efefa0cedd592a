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
import b.a.q.f;
import b.a.q.g0;
import b.a.q.l;
import b.a.q.n;
import b.a.q.q;
import b.a.q.y0;
import emc.userapp.main.screens.assets.AssetDropdowns;
import emc.userapp.tables.Assets;
import emc.userapp.tables.AssetTeams;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.Parameters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("serial")
public class NewPreventativeJobForm extends BaseScreen{
	
	/**
	 * Replaced with a new instance whenever teams are reloaded, so listeners must read this field,
	 * not a captured copy.
	 */
	private l teamPicker;
	/**
	 * Once set true it is never reset, so the team picker stays active for the rest of this
	 * screen.
	 */
	private boolean showTeams = false;
	private List<String> teamIds = new ArrayList<>();
	private List<Assets> assets;
	private Parameters settings;
	
	public NewPreventativeJobForm() {
		super("New Preventative",true,false);
		
		//get all the open preventative jobs
		QueryBuilder builder = new QueryBuilder(StatementType.SELECT,Jobs.class);
		builder.addCondition(Jobs.class,"jobType", ComparisonOperator.EQUALS,"Preventative");
		builder.addCondition(Jobs.class,"jobStatus", ComparisonOperator.EQUALS,"Open");
		
		try {
			// The result is discarded; this query has no effect on the form.
			AppBootstrap.getDatabase().selectList(builder, Jobs.class);
		} catch (WrappedException e) {/* ignore */}
		
		// get all assets from db
		builder = new QueryBuilder(StatementType.SELECT,Assets.class);
		try {
			// Stays null if the query fails, and is then passed to the asset dropdown as is.
			this.assets = AppBootstrap.getDatabase().selectList(builder, Assets.class);
		} catch (WrappedException e) {/* ignore */}
		
		// get settings
		builder = new QueryBuilder(StatementType.SELECT,Parameters.class);
		try {
			// Stays null if there are no settings or the query fails; every use checks for null
			// first.
			this.settings = AppBootstrap.getDatabase().selectOne(builder, Parameters.class);
		} catch (WrappedException e) {/* ignore */}
		
		
		prepareView();
		W7();
	}

	@Override
	protected void prepareView() {
		f8(new b.a.q.h1.a_2());

		final q centerPanel = new q(new b.a.q.h1.b_2(2));
		centerPanel.l8(true);
		
		g0 teamLabel = new g0("Team");
		
		// create your list control, add your text list model.
		
		teamPicker = new l<>(new b.a.q.i1.b_2(teamIds));

		// create the text field's
		final HintTextField priority = new HintTextField("Proirity");
		priority.p8("Finding","Critical");

		
		final SelectionField assetTb = AssetDropdowns.buildDropdown(assets);
		assetTb.r6(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				String assetNo = ((SelectionField)ev.d()).P6();
				// Nothing happens until a priority is chosen.
				if(!DataUtils.isBlank(priority.f8())){
					if(!DataUtils.isBlank(assetNo) && "Finding".equalsIgnoreCase(priority.f8())){
						if(settings != null && settings.sendFinding.value.equals(true)){
							showTeams = true;
						}
					}else if(!DataUtils.isBlank(assetNo) && "Critical".equalsIgnoreCase(priority.f8())){
						if(settings != null && settings.sendCritical.value.equals(true)){
							showTeams = true;
						}
					}
					// Teams are looked up only when a priority rule has switched the picker on and
					// an asset is chosen.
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
						
						// The old picker is taken off the panel before the field is replaced, or
						// it would be left orphaned on screen.
						if(centerPanel.P6(teamPicker)){
							centerPanel.N7(teamPicker);
						}
						
						teamPicker = new l<>();
						for(String teamId:teamIds){
							teamPicker.p6(teamId);
						}
						// Removing and re-adding puts the label and picker at the end of the
						// panel, after the priority field.
						if(!centerPanel.P6(teamLabel)){
							centerPanel.v6(teamLabel);
						}else{
							centerPanel.N7(teamLabel);
							centerPanel.v6(teamLabel);
						}
						if(!centerPanel.P6(teamPicker)){
							centerPanel.v6(teamPicker);
						}else{
							centerPanel.N7(teamPicker);
							centerPanel.v6(teamPicker);
						}
						// Re-lays out the panel so the added components appear.
						centerPanel.W7();
					}
				}
			}
		});
		
		
		final y0 description = new y0();
		description.q7(2097152);
		
		// The field is set at declaration, so this only matters if something above had cleared it.
		if(teamIds == null){
			teamIds = new ArrayList<>();
		}
		
		
		priority.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				String text = ((g0)ev.d()).P6();
				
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
					
					if(centerPanel.P6(teamPicker)){
						centerPanel.N7(teamPicker);
					}
					
					teamPicker = new l<>();
					for(String teamId:teamIds){
						teamPicker.p6(teamId);
					}
					if(!centerPanel.P6(teamLabel)){
						centerPanel.v6(teamLabel);
					}else{
						centerPanel.N7(teamLabel);
						centerPanel.v6(teamLabel);
					}
					if(!centerPanel.P6(teamPicker)){
						centerPanel.v6(teamPicker);
					}else{
						centerPanel.N7(teamPicker);
						centerPanel.v6(teamPicker);
					}
					centerPanel.W7();
				}
			}
		});
		
		// create some labels
		n description_label = new g0("Description");
		n asset_label = new g0("Select Asset");
		n priority_label = new g0("Priority");
		
		description_label.c1().K0(0xFF6600);
		asset_label.c1().K0(0xFF6600);
		priority_label.c1().K0(0xFF6600);
		teamLabel.c1().K0(0xFF6600);

		
		// add the labels and fields to the center container
		centerPanel.l8(true);
		centerPanel.v6(asset_label);
		centerPanel.v6(assetTb);
		centerPanel.v6(description_label);
		centerPanel.v6(description);
		centerPanel.v6(priority_label);
		centerPanel.v6(priority);
		
		// showTeams is still false while the view is first built, so the team row is only added
		// later by the listeners.
		if(showTeams){
			centerPanel.v6(teamLabel);
			centerPanel.v6(teamPicker);
		}
		
		w6("Center", centerPanel);

		final q southPanel = new q(new b.a.q.h1.b_2(2));
		// This sets the center panel again; the south panel keeps its defaults.
		centerPanel.l8(true);
		
		final f okButton = new f("OK");
		okButton.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				
				// open the preventative screen for a new job with the parameters supplied
				Jobs newJob = new Jobs();
				// Checks run in order and stop at the first failure, so only one message shows at
				// a time.
				if(DataUtils.isBlank(assetTb.getSelectedKey())){
					// asset not selected
					Dialogs.showMessage("Select Asset", "Please select asset.");
					return;
				}
				
				if(DataUtils.isBlank(description.P6())){
					// no description entered
					Dialogs.showMessage("Job description", "Please enter job description.");
					return;
				}
				
				if(DataUtils.isBlank(priority.f8())){
					// no priority provided
					Dialogs.showMessage("Job Priority", "Please select the priority.");
					return;
				}
				
				//we need to check that the asset provided is an actual one in Fleetdesk
				QueryBuilder builder = new QueryBuilder(StatementType.SELECT,Assets.class);
				builder.addCondition(Assets.class,"assetNo", ComparisonOperator.EQUALS, assetTb.getSelectedKey());
				Assets asset = null;
				try {
					asset = AppBootstrap.getDatabase().selectOne(builder, Assets.class);
				} catch (WrappedException e) {/* ignore */}
				// Also hit when the lookup throws, because the exception leaves asset null.
				if(asset == null){
					Dialogs.showMessage("Select Asset", "You may not create a job for an asset that does not exist in Fleetdesk.");
					return;
				}
				
				newJob.jobType.set("Preventative");
				newJob.jobStatus.set("Open");
				newJob.assetNo.set(assetTb.getSelectedKey());
				newJob.jobDescription.set(description.P6());
				newJob.jobDate.set(new Date());
				newJob.jobPriority.set(priority.f8());
				// The team id is stored only when the picker was shown; otherwise the job has no
				// team.
				if(showTeams){
					// set the team id
					newJob.teamId.set(teamPicker.I6());
				}
				try {
					AppBootstrap.getDatabase().save(newJob);
					// The job screen opens only after a successful save, so it never gets an
					// unsaved job.
					new PreventativeScreen(newJob);
				} catch (QueryException e) {
					Dialogs.showMessage("failed", "Failed to create Job.");
				}
			}
		});
		
		f backButton = new f("Back");
		backButton.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				new PreventativeMenu();
			}
		});
		
		
		southPanel.v6(okButton);
		southPanel.v6(backButton);
		w6("South",southPanel); // south
	}
}
