/*
 * Lets web clients create, check, retrain, save, discard, list and delete classification
 * templates. The create and check endpoints wrap each uploaded file as a FileHolder holding its
 * original name and input stream, then pass the list to ClassificationCreationSession. Listing and
 * deletion go through ClassificationLookupController, while save and discard act on the session
 * controller. The init binder lets request parameters of three web types arrive as JSON text,
 * which is how reTrain receives its ReTrainCommand.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.endpointclassification.types.TemplateDetails;
import com.zenrelix.ascema.endpointclassification.types.TrainingResult;
import com.zenrelix.ascema.managerdomain.web.ReTrainCommand;
import com.zenrelix.ascema.managerdomain.web.WebFileHolder;
import com.zenrelix.ascema.managerdomain.web.WebTemplateDetails;
import com.zenrelix.ascema.managerdomain.web.WebTrainingResult;
import com.zenrelix.ascema.managerservice.controllers.classification.ClassificationCreationSession;
import com.zenrelix.ascema.managerservice.controllers.classification.ClassificationLookupController;
import com.google.gson.Gson;

import java.beans.PropertyEditorSupport;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * REST interface for the Classification Manager
 *
 */

@RestController
@RequestMapping("/api/classification")
public class ClassificationRestService {

    @Autowired
    private ClassificationCreationSession controller;

    @Autowired
    private ClassificationLookupController lookup;

    @PostMapping("/add")
    public WebTrainingResult addTemplate(Principal principal, @RequestParam("name") String name, @RequestParam("files") MultipartFile[] uploadfiles){

        // Requests without an authenticated principal are recorded under the name "unknown".
        String user = "unknown";
        if (principal != null) {
            user = principal.getName();
        }
        List<FileHolder> fhs = new ArrayList<>();
        // The first file whose stream cannot be opened ends the request with a failure result
        // carrying the exception message. Holders built so far are dropped and no template is
        // added.
        for (MultipartFile f: uploadfiles) {
            try {
                FileHolder fh = new FileHolder(f.getOriginalFilename(), f.getInputStream());
                fhs.add(fh);
            } catch (IOException ex) {
                Logger.getLogger(ClassificationRestService.class.getName()).log(Level.SEVERE, null, ex);
                return new WebTrainingResult(false, ex.getMessage());
            }


        }
        // controller.addTemplate is reached only after every upload has been wrapped.
        return new WebTrainingResult(controller.addTemplate(name, fhs, user));

    }

    @PostMapping("/checktraining")
    public WebTrainingResult checkTraining(@RequestParam("name") String name, @RequestParam("files") MultipartFile[] candidates)
    {
        List<FileHolder> fhs = new ArrayList<>();
        // Same wrapping as addTemplate, but a read failure is reported as a TrainingResult whose
        // message starts with "Failed to read files" followed by the exception message.
        for(MultipartFile wfh: candidates) {
            try {
                FileHolder fh = new FileHolder(wfh.getOriginalFilename(), wfh.getInputStream());
                fhs.add(fh);
            } catch (IOException ex) {
                Logger.getLogger(ClassificationRestService.class.getName()).log(Level.SEVERE, null, ex);
                TrainingResult res = new TrainingResult();
                res.setIsSuccess(false);
                res.setMessage("Failed to read files " + ex.getMessage());
                return new WebTrainingResult(res);
            }

        }
        TrainingResult res = controller.checkTraining(name, fhs);
        return new WebTrainingResult(res);
    }

    @PostMapping("/retrain")
    public WebTrainingResult reTrain(@RequestParam("com") ReTrainCommand command)
    {
        // The "com" parameter arrives as JSON text that the ReTrainCommand editor in initBinder
        // converts. Its old and new file arrays are passed on as fixed-size list views from
        // Arrays.asList.
        TrainingResult res = controller.reTrain(command.getTemplateName(), Arrays.asList(command.getOldFiles()), Arrays.asList(command.getNewFiles()));
        return new WebTrainingResult(res);
    }


    @PostMapping("/save")
    public boolean save()
    {
        // Returns true whenever save returns normally; a failure reaches the client only as an
        // exception.
        controller.save();
        return true;
    }

    @PostMapping("/discardchanges")
    public boolean discardChanges()
    {
        // Likewise true whenever discardChanges returns normally.
        controller.discardChanges();
        return true;
    }

    @RequestMapping("/listtemplates")
    public List<WebTemplateDetails> getAllTemplatesExceptUnknown()
    {
        List<WebTemplateDetails> ret = new ArrayList<>();
        for (TemplateDetails td: lookup.getAllTemplatesExceptUnknown()) {
            ret.add(new WebTemplateDetails(td));
        }
        return ret;
    }

    @RequestMapping("/listnames")
    public List<String> getTemplateNames()
    {
        return lookup.getTemplateNames();
    }

    @PostMapping("/delete")
    public boolean deleteClassification(Principal principal, @RequestParam("name") String classname)
    {
        String user = "unknown";
        if (principal != null) {
            user = principal.getName();
        }
        // The acting user, or "unknown", is passed to the lookup controller together with the
        // template name.
        return lookup.deleteClassification(classname, user);
    }

    /**
     * Each editor parses the raw parameter text with a new Gson instance into its target type and
     * keeps the result in its own value field. Overriding getValue is what makes Spring read that
     * parsed object back as the bound argument.
     */
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {

        dataBinder.registerCustomEditor(
                WebFileHolder.class,
                new PropertyEditorSupport() {
                    Object value;

                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setAsText(String text) throws IllegalArgumentException {
                        value = new Gson().fromJson(text, WebFileHolder.class);
                    }
                });

        dataBinder.registerCustomEditor(
                WebTemplateDetails.class,
                new PropertyEditorSupport() {
                    Object value;

                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setAsText(String text) throws IllegalArgumentException {
                        value = new Gson().fromJson(text, WebTemplateDetails.class);
                    }
                });

        dataBinder.registerCustomEditor(
                ReTrainCommand.class,
                new PropertyEditorSupport() {
                    Object value;

                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setAsText(String text) throws IllegalArgumentException {
                        value = new Gson().fromJson(text, ReTrainCommand.class);
                    }
                });
    }

}
