<%-- The battery management view: the page's rows, then the system's installation and replacement dates and
     each battery module's rows (its packs, dates and cartridges), with their hidden old_ values, in one form. --%>
<%@ page import="java.util.*,com.meldevo.m11.components.http.servlet.helper.*" %>
<%
    FormPage theBatteryForm = (FormPage) request.getAttribute("page");
    PredictiveBatteryReplacementUIModel thePredictive = (PredictiveBatteryReplacementUIModel) request.getAttribute("predictiveBatteryReplacementUIModel");
    List<BatteryModuleUIModel> theModules = new ArrayList<BatteryModuleUIModel>();
    for (String attribute : new String[] {"internalBatteryModuleUIModels", "externalBatteryModuleUIModels"})
        if (request.getAttribute(attribute) != null) theModules.addAll((List<BatteryModuleUIModel>) request.getAttribute(attribute));
    List<LabelValuePair> theRows = new ArrayList<LabelValuePair>();
    if (thePredictive != null)
    {
        theRows.add(thePredictive.getBatteryInstallationDateLVP());
        theRows.add(thePredictive.getBatteryReplacementDateLVP());
        theBatteryForm.getHiddenInputs().addAll(thePredictive.getHiddenInputs());
    }
    for (BatteryModuleUIModel module : theModules)
    {
        theRows.add(module.getBatteryPackConditionLVP());
        theRows.add(module.getBatteryTotalBatteryPacksLVP());
        theRows.add(module.getBatteryFrameInstallationDateLVP());
        theRows.add(module.getBatteryFrameReplacementDateLVP());
        theRows.add(module.getBatteryFrameManufactureDateLVP());
        theBatteryForm.getHiddenInputs().addAll(module.getHiddenInputs());
        for (BatteryCartridgeUIModel cartridge : module.getBatteryCartridgeUIModels())
        {
            theRows.add(cartridge.getBatteryCartridgeStatusLVP());
            theRows.add(cartridge.getBatteryCartridgeInstallationDateLVP());
            theRows.add(cartridge.getBatteryCartridgeReplacementDateLVP());
            theBatteryForm.getHiddenInputs().addAll(cartridge.getHiddenInputs());
        }
    }
    for (LabelValuePair row : theRows)
        if (row != null) theBatteryForm.getLabelValuePairs().add(row);
%>
<%@ include file="page.jspf" %>
</body></html>
