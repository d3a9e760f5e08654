/*
 * Holds a fixed, in-memory tree of listing categories and answers lookups against it by string id.
 * Each public query starts again at `roots` and walks the tree depth-first in list order. `node`
 * and `descendantIds` locate nodes through `find`, `path` records the chain of ancestors through
 * the backtracking `buildPath`, and `displayPath` turns that chain into one text via CategoryL10n
 * and LocalizationStore. No index or cache is kept, so each call may visit every node, and none of
 * the shown code changes the tree after it is built. Only ids are used for matching, because
 * display names repeat across branches.
 */
package com.example.reuse.model

import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.l10n.LocalizationStore

/** Lokaler Katalog der Kleinanzeigen-Hauptkategorien und -unterkategorien. */
object CategoryCatalog {
    /**
     * The whole catalog as a tree of fourteen top-level nodes, built once when the object is first
     * used. Root nodes are the only ones given a third positional string argument; deeper nodes
     * leave it out and pass sub-lists through the named `children` argument. Ids are dotted paths:
     * a second-level id is the root id plus a slug, for example "haustiere.hunde", and a
     * third-level id is the parent id plus a running number starting at 1, for example
     * "haustiere.hunde.3". No branch goes deeper than three levels, so every path returned by
     * `path` has at most three elements.
     */
    val roots = listOf(
        CategoryNode("auto-rad-boot", "Auto, Rad & Boot", "car.fill", listOf(
            CategoryNode("auto-rad-boot.autos", "Autos"),
            CategoryNode("auto-rad-boot.autoteile", "Autoteile & Reifen", children = listOf(
                CategoryNode("auto-rad-boot.autoteile.1", "Auto Hifi & Navigation"),
                CategoryNode("auto-rad-boot.autoteile.2", "Ersatz- & Reparaturteile"),
                CategoryNode("auto-rad-boot.autoteile.3", "Reifen & Felgen"),
                CategoryNode("auto-rad-boot.autoteile.4", "Tuning & Styling"),
                CategoryNode("auto-rad-boot.autoteile.5", "Werkzeug"),
                CategoryNode("auto-rad-boot.autoteile.6", "Weitere Autoteile"),
            )),
            CategoryNode("auto-rad-boot.boote", "Boote & Bootszubehör", children = listOf(
                CategoryNode("auto-rad-boot.boote.1", "Motorboote"),
                CategoryNode("auto-rad-boot.boote.2", "Segelboote"),
                CategoryNode("auto-rad-boot.boote.3", "Kleinboote"),
                CategoryNode("auto-rad-boot.boote.4", "Schlauchboote"),
                CategoryNode("auto-rad-boot.boote.5", "Jetski"),
                CategoryNode("auto-rad-boot.boote.6", "Bootstrailer"),
                CategoryNode("auto-rad-boot.boote.7", "Bootsliegeplätze"),
                CategoryNode("auto-rad-boot.boote.8", "Bootszubehör"),
                CategoryNode("auto-rad-boot.boote.9", "Weitere Boote"),
            )),
            CategoryNode("auto-rad-boot.fahrraeder", "Fahrräder"),
            CategoryNode("auto-rad-boot.motorraeder", "Motorräder & Roller", children = listOf(
                CategoryNode("auto-rad-boot.motorraeder.1", "Mofas & Mopeds"),
                CategoryNode("auto-rad-boot.motorraeder.2", "Motorräder"),
                CategoryNode("auto-rad-boot.motorraeder.3", "Quads"),
                CategoryNode("auto-rad-boot.motorraeder.4", "Motorroller & Scooter"),
            )),
            CategoryNode("auto-rad-boot.motorraeder-teile", "Motorradteile", children = listOf(
                CategoryNode("auto-rad-boot.motorraeder-teile.1", "Ersatz- & Reparaturteile"),
                CategoryNode("auto-rad-boot.motorraeder-teile.2", "Reifen & Felgen"),
                CategoryNode("auto-rad-boot.motorraeder-teile.3", "Motorradbekleidung"),
            )),
            CategoryNode("auto-rad-boot.nutzfahrzeuge", "Anhänger & Nutzfahrzeuge", children = listOf(
                CategoryNode("auto-rad-boot.nutzfahrzeuge.1", "Agrarfahrzeuge"),
                CategoryNode("auto-rad-boot.nutzfahrzeuge.2", "Anhänger"),
                CategoryNode("auto-rad-boot.nutzfahrzeuge.3", "Baumaschinen"),
                CategoryNode("auto-rad-boot.nutzfahrzeuge.4", "Busse"),
                CategoryNode("auto-rad-boot.nutzfahrzeuge.5", "LKW"),
                CategoryNode("auto-rad-boot.nutzfahrzeuge.6", "Sattelzugmaschinen & Auflieger"),
                CategoryNode("auto-rad-boot.nutzfahrzeuge.7", "Stapler"),
                CategoryNode("auto-rad-boot.nutzfahrzeuge.8", "Nutzfahrzeugteile & Zubehör"),
                CategoryNode("auto-rad-boot.nutzfahrzeuge.9", "Weitere Nutzfahrzeuge & Anhänger"),
            )),
            CategoryNode("auto-rad-boot.wohnwagen", "Wohnwagen & -mobile", children = listOf(
                CategoryNode("auto-rad-boot.wohnwagen.1", "Alkoven"),
                CategoryNode("auto-rad-boot.wohnwagen.2", "Integrierter"),
                CategoryNode("auto-rad-boot.wohnwagen.3", "Kastenwagen"),
                CategoryNode("auto-rad-boot.wohnwagen.4", "Teilintegrierter"),
                CategoryNode("auto-rad-boot.wohnwagen.5", "Wohnwagen"),
                CategoryNode("auto-rad-boot.wohnwagen.6", "Weitere Wohnwagen & -mobile"),
            )),
            CategoryNode("auto-rad-boot.auto-reparatur", "Reparaturen & Dienstleistungen"),
            CategoryNode("auto-rad-boot.auto-sonstiges", "Sonstiges"),
        )),
        CategoryNode("elektronik", "Elektronik", "laptopcomputer", listOf(
            CategoryNode("elektronik.audio-hifi", "Audio & Hifi", children = listOf(
                CategoryNode("elektronik.audio-hifi.1", "CD Player"),
                CategoryNode("elektronik.audio-hifi.2", "Lautsprecher & Kopfhörer"),
                CategoryNode("elektronik.audio-hifi.3", "MP3 Player"),
                CategoryNode("elektronik.audio-hifi.4", "Radio & Receiver"),
                CategoryNode("elektronik.audio-hifi.5", "Stereoanlagen"),
                CategoryNode("elektronik.audio-hifi.6", "Weiteres Audio & Hifi"),
            )),
            CategoryNode("elektronik.dienstleistungen-edv", "Dienstleistungen Elektronik"),
            CategoryNode("elektronik.foto", "Foto", children = listOf(
                CategoryNode("elektronik.foto.1", "Kamera"),
                CategoryNode("elektronik.foto.2", "Objektiv"),
                CategoryNode("elektronik.foto.3", "Zubehör"),
                CategoryNode("elektronik.foto.4", "Kamera & Zubehör"),
                CategoryNode("elektronik.foto.5", "Weiteres Foto"),
            )),
            CategoryNode("elektronik.handy", "Handy & Telefon", children = listOf(
                CategoryNode("elektronik.handy.1", "Apple"),
                CategoryNode("elektronik.handy.2", "HTC"),
                CategoryNode("elektronik.handy.3", "LG"),
                CategoryNode("elektronik.handy.4", "Motorola"),
                CategoryNode("elektronik.handy.5", "Nokia"),
                CategoryNode("elektronik.handy.6", "Samsung"),
                CategoryNode("elektronik.handy.7", "Siemens"),
                CategoryNode("elektronik.handy.8", "Sony"),
                CategoryNode("elektronik.handy.9", "Faxgeräte"),
                CategoryNode("elektronik.handy.10", "Telefone"),
                CategoryNode("elektronik.handy.11", "Weitere Handys & Telefone"),
            )),
            CategoryNode("elektronik.haushaltsgeraete", "Haushaltsgeräte", children = listOf(
                CategoryNode("elektronik.haushaltsgeraete.1", "Haushaltskleingeräte"),
                CategoryNode("elektronik.haushaltsgeraete.2", "Herde & Backöfen"),
                CategoryNode("elektronik.haushaltsgeraete.3", "Kaffee- & Espressomaschinen"),
                CategoryNode("elektronik.haushaltsgeraete.4", "Kühlschränke & Gefriergeräte"),
                CategoryNode("elektronik.haushaltsgeraete.5", "Spülmaschinen"),
                CategoryNode("elektronik.haushaltsgeraete.6", "Staubsauger"),
                CategoryNode("elektronik.haushaltsgeraete.7", "Waschmaschinen & Trockner"),
                CategoryNode("elektronik.haushaltsgeraete.8", "Weitere Haushaltsgeräte"),
            )),
            CategoryNode("elektronik.konsolen", "Konsolen", children = listOf(
                CategoryNode("elektronik.konsolen.1", "Pocket Konsolen"),
                CategoryNode("elektronik.konsolen.2", "PlayStation"),
                CategoryNode("elektronik.konsolen.3", "Xbox"),
                CategoryNode("elektronik.konsolen.4", "Wii"),
                CategoryNode("elektronik.konsolen.5", "Weitere Konsolen"),
            )),
            CategoryNode("elektronik.notebooks", "Notebooks"),
            CategoryNode("elektronik.videospiele", "Videospiele", children = listOf(
                CategoryNode("elektronik.videospiele.1", "DS"),
                CategoryNode("elektronik.videospiele.2", "Nintendo Spiele"),
                CategoryNode("elektronik.videospiele.3", "PlayStation Spiele"),
                CategoryNode("elektronik.videospiele.4", "Xbox Spiele"),
                CategoryNode("elektronik.videospiele.5", "Wii Spiele"),
                CategoryNode("elektronik.videospiele.6", "PC Spiele"),
                CategoryNode("elektronik.videospiele.7", "Weitere Videospiele"),
            )),
            CategoryNode("elektronik.pc-zubehoer", "PC-Zubehör & Software", children = listOf(
                CategoryNode("elektronik.pc-zubehoer.1", "Drucker & Scanner"),
                CategoryNode("elektronik.pc-zubehoer.2", "Festplatten & Laufwerke"),
                CategoryNode("elektronik.pc-zubehoer.3", "Gehäuse"),
                CategoryNode("elektronik.pc-zubehoer.4", "Grafikkarten"),
                CategoryNode("elektronik.pc-zubehoer.5", "Kabel & Adapter"),
                CategoryNode("elektronik.pc-zubehoer.6", "Mainboards"),
                CategoryNode("elektronik.pc-zubehoer.7", "Monitore"),
                CategoryNode("elektronik.pc-zubehoer.8", "Multimedia"),
                CategoryNode("elektronik.pc-zubehoer.9", "Netzwerk & Modem"),
                CategoryNode("elektronik.pc-zubehoer.10", "Prozessoren / CPUs"),
                CategoryNode("elektronik.pc-zubehoer.11", "Speicher"),
                CategoryNode("elektronik.pc-zubehoer.12", "Arbeitsspeicher"),
                CategoryNode("elektronik.pc-zubehoer.13", "Software"),
                CategoryNode("elektronik.pc-zubehoer.14", "Tastatur & Maus"),
                CategoryNode("elektronik.pc-zubehoer.15", "Weiteres PC-Zubehör"),
            )),
            CategoryNode("elektronik.pcs", "PCs"),
            CategoryNode("elektronik.tv-video", "TV & Video", children = listOf(
                CategoryNode("elektronik.tv-video.1", "DVD-Player & Recorder"),
                CategoryNode("elektronik.tv-video.2", "Fernseher"),
                CategoryNode("elektronik.tv-video.3", "TV-Receiver"),
                CategoryNode("elektronik.tv-video.4", "Weitere TV & Video"),
            )),
            CategoryNode("elektronik.tablets", "Tablets & Reader", children = listOf(
                CategoryNode("elektronik.tablets.1", "iPad"),
                CategoryNode("elektronik.tablets.2", "Kindle"),
                CategoryNode("elektronik.tablets.3", "Samsung Tablets"),
                CategoryNode("elektronik.tablets.4", "Weitere Tablets & Reader"),
            )),
            CategoryNode("elektronik.elektronik-sonstiges", "Weitere Elektronik"),
        )),
        CategoryNode("haus-garten", "Haus & Garten", "sofa.fill", listOf(
            CategoryNode("haus-garten.badezimmer", "Badezimmer"),
            CategoryNode("haus-garten.bueromoebel", "Büromöbel"),
            CategoryNode("haus-garten.dekoration", "Dekoration", children = listOf(
                CategoryNode("haus-garten.dekoration.1", "Bilder & Poster"),
                CategoryNode("haus-garten.dekoration.2", "Kerzen & Kerzenhalter"),
                CategoryNode("haus-garten.dekoration.3", "Spiegel"),
                CategoryNode("haus-garten.dekoration.4", "Vasen"),
                CategoryNode("haus-garten.dekoration.5", "Weitere Dekoration"),
            )),
            CategoryNode("haus-garten.dienstleistungen-hg", "Dienstleistungen Haus & Garten", children = listOf(
                CategoryNode("haus-garten.dienstleistungen-hg.1", "Bau & Handwerk"),
                CategoryNode("haus-garten.dienstleistungen-hg.2", "Garten- & Landschaftsbau"),
                CategoryNode("haus-garten.dienstleistungen-hg.3", "Haushaltshilfe"),
                CategoryNode("haus-garten.dienstleistungen-hg.4", "Reinigungsservice"),
                CategoryNode("haus-garten.dienstleistungen-hg.5", "Reparaturen"),
                CategoryNode("haus-garten.dienstleistungen-hg.6", "Wohnungsauflösungen"),
                CategoryNode("haus-garten.dienstleistungen-hg.7", "Weitere Dienstleistungen Haus & Garten"),
            )),
            CategoryNode("haus-garten.garten-pflanzen", "Garten & Pflanzen", children = listOf(
                CategoryNode("haus-garten.garten-pflanzen.1", "Blumentöpfe"),
                CategoryNode("haus-garten.garten-pflanzen.2", "Dekoration"),
                CategoryNode("haus-garten.garten-pflanzen.3", "Gartengeräte"),
                CategoryNode("haus-garten.garten-pflanzen.4", "Gartenmöbel"),
                CategoryNode("haus-garten.garten-pflanzen.5", "Pflanzen"),
                CategoryNode("haus-garten.garten-pflanzen.6", "Weiteres Gartenzubehör & Pflanzen"),
            )),
            CategoryNode("haus-garten.heimtextilien", "Heimtextilien"),
            CategoryNode("haus-garten.heimwerken", "Heimwerken"),
            CategoryNode("haus-garten.kueche", "Küche & Esszimmer", children = listOf(
                CategoryNode("haus-garten.kueche.1", "Besteck"),
                CategoryNode("haus-garten.kueche.2", "Geschirr"),
                CategoryNode("haus-garten.kueche.3", "Gläser"),
                CategoryNode("haus-garten.kueche.4", "Kleingeräte"),
                CategoryNode("haus-garten.kueche.5", "Küchenschränke"),
                CategoryNode("haus-garten.kueche.6", "Stühle"),
                CategoryNode("haus-garten.kueche.7", "Tische"),
                CategoryNode("haus-garten.kueche.8", "Weiteres Küche & Esszimmer"),
            )),
            CategoryNode("haus-garten.lampen", "Lampen & Licht"),
            CategoryNode("haus-garten.schlafzimmer", "Schlafzimmer", children = listOf(
                CategoryNode("haus-garten.schlafzimmer.1", "Betten"),
                CategoryNode("haus-garten.schlafzimmer.2", "Lattenroste"),
                CategoryNode("haus-garten.schlafzimmer.3", "Matratzen"),
                CategoryNode("haus-garten.schlafzimmer.4", "Nachttische"),
                CategoryNode("haus-garten.schlafzimmer.5", "Schränke"),
                CategoryNode("haus-garten.schlafzimmer.6", "Weiteres Schlafzimmer"),
            )),
            CategoryNode("haus-garten.wohnzimmer", "Wohnzimmer", children = listOf(
                CategoryNode("haus-garten.wohnzimmer.1", "Regale"),
                CategoryNode("haus-garten.wohnzimmer.2", "Schränke & Schrankwände"),
                CategoryNode("haus-garten.wohnzimmer.3", "Sitzmöbel"),
                CategoryNode("haus-garten.wohnzimmer.4", "Sofas & Sitzgarnituren"),
                CategoryNode("haus-garten.wohnzimmer.5", "Tische"),
                CategoryNode("haus-garten.wohnzimmer.6", "TV & Phonomöbel"),
                CategoryNode("haus-garten.wohnzimmer.7", "Weiteres Wohnzimmer"),
            )),
            CategoryNode("haus-garten.hg-sonstiges", "Sonstiges"),
        )),
        CategoryNode("mode-beauty", "Mode & Beauty", "tshirt.fill", listOf(
            CategoryNode("mode-beauty.accessoires", "Accessoires & Schmuck", children = listOf(
                CategoryNode("mode-beauty.accessoires.1", "Mützen, Schals & Handschuhe"),
                CategoryNode("mode-beauty.accessoires.2", "Schmuck"),
                CategoryNode("mode-beauty.accessoires.3", "Sonnenbrillen"),
                CategoryNode("mode-beauty.accessoires.4", "Taschen & Rucksäcke"),
                CategoryNode("mode-beauty.accessoires.5", "Uhren"),
                CategoryNode("mode-beauty.accessoires.6", "Weitere Accessoires & Schmuck"),
            )),
            CategoryNode("mode-beauty.beauty", "Beauty & Gesundheit", children = listOf(
                CategoryNode("mode-beauty.beauty.1", "Make-Up & Gesichtspflege"),
                CategoryNode("mode-beauty.beauty.2", "Haarpflege"),
                CategoryNode("mode-beauty.beauty.3", "Körperpflege"),
                CategoryNode("mode-beauty.beauty.4", "Hand- & Nagelpflege"),
                CategoryNode("mode-beauty.beauty.5", "Gesundheit"),
                CategoryNode("mode-beauty.beauty.6", "Weiteres Beauty & Gesundheit"),
            )),
            CategoryNode("mode-beauty.kleidung-damen", "Kleidung Damen", children = listOf(
                CategoryNode("mode-beauty.kleidung-damen.1", "Hemden & Blusen"),
                CategoryNode("mode-beauty.kleidung-damen.2", "Hosen"),
                CategoryNode("mode-beauty.kleidung-damen.3", "Jacken & Mäntel"),
                CategoryNode("mode-beauty.kleidung-damen.4", "Pullover"),
                CategoryNode("mode-beauty.kleidung-damen.5", "Röcke & Kleider"),
                CategoryNode("mode-beauty.kleidung-damen.6", "Shirts & Tops"),
                CategoryNode("mode-beauty.kleidung-damen.7", "Umstandsmode"),
                CategoryNode("mode-beauty.kleidung-damen.8", "Weitere Damenbekleidung"),
            )),
            CategoryNode("mode-beauty.kleidung-herren", "Kleidung Herren", children = listOf(
                CategoryNode("mode-beauty.kleidung-herren.1", "Hemden"),
                CategoryNode("mode-beauty.kleidung-herren.2", "Hosen"),
                CategoryNode("mode-beauty.kleidung-herren.3", "Jacken & Mäntel"),
                CategoryNode("mode-beauty.kleidung-herren.4", "Pullover"),
                CategoryNode("mode-beauty.kleidung-herren.5", "Shirts"),
                CategoryNode("mode-beauty.kleidung-herren.6", "Weitere Herrenbekleidung"),
            )),
            CategoryNode("mode-beauty.schuhe-damen", "Schuhe Damen", children = listOf(
                CategoryNode("mode-beauty.schuhe-damen.1", "Ballerinas"),
                CategoryNode("mode-beauty.schuhe-damen.2", "Halb- & Schnürschuhe"),
                CategoryNode("mode-beauty.schuhe-damen.3", "Hausschuhe"),
                CategoryNode("mode-beauty.schuhe-damen.4", "Outdoor & Wanderschuhe"),
                CategoryNode("mode-beauty.schuhe-damen.5", "Pumps & High Heels"),
                CategoryNode("mode-beauty.schuhe-damen.6", "Sandalen"),
                CategoryNode("mode-beauty.schuhe-damen.7", "Sneaker & Sportschuhe"),
                CategoryNode("mode-beauty.schuhe-damen.8", "Stiefel & Stiefeletten"),
                CategoryNode("mode-beauty.schuhe-damen.9", "Weitere Schuhe"),
            )),
            CategoryNode("mode-beauty.schuhe-herren", "Schuhe Herren", children = listOf(
                CategoryNode("mode-beauty.schuhe-herren.1", "Halb- & Schnürschuhe"),
                CategoryNode("mode-beauty.schuhe-herren.2", "Hausschuhe"),
                CategoryNode("mode-beauty.schuhe-herren.3", "Sandalen"),
                CategoryNode("mode-beauty.schuhe-herren.4", "Sneaker & Sportschuhe"),
                CategoryNode("mode-beauty.schuhe-herren.5", "Stiefel & Stiefeletten"),
                CategoryNode("mode-beauty.schuhe-herren.6", "Outdoor & Wanderschuhe"),
                CategoryNode("mode-beauty.schuhe-herren.7", "Weitere Schuhe"),
            )),
            CategoryNode("mode-beauty.mode-sonstiges", "Sonstiges"),
        )),
        CategoryNode("familie-kind", "Familie, Kind & Baby", "figure.and.child.holdinghands", listOf(
            CategoryNode("familie-kind.altenpflege-fam", "Altenpflege"),
            CategoryNode("familie-kind.baby-kleidung", "Baby- & Kinderkleidung", children = listOf(
                CategoryNode("familie-kind.baby-kleidung.1", "Hosen & Jeans"),
                CategoryNode("familie-kind.baby-kleidung.2", "Kleider & Röcke"),
                CategoryNode("familie-kind.baby-kleidung.3", "Shirts & Tops"),
                CategoryNode("familie-kind.baby-kleidung.4", "Hemden"),
                CategoryNode("familie-kind.baby-kleidung.5", "Jacken & Mäntel"),
                CategoryNode("familie-kind.baby-kleidung.6", "Pullover & Strickjacken"),
                CategoryNode("familie-kind.baby-kleidung.7", "Wäsche"),
                CategoryNode("familie-kind.baby-kleidung.8", "Sportbekleidung"),
                CategoryNode("familie-kind.baby-kleidung.9", "Bademode"),
                CategoryNode("familie-kind.baby-kleidung.10", "Accessoires"),
                CategoryNode("familie-kind.baby-kleidung.11", "Kleidungspakete"),
                CategoryNode("familie-kind.baby-kleidung.12", "Weitere Baby- & Kinderkleidung"),
            )),
            CategoryNode("familie-kind.baby-schuhe", "Baby- & Kinderschuhe", children = listOf(
                CategoryNode("familie-kind.baby-schuhe.1", "Ballerinas"),
                CategoryNode("familie-kind.baby-schuhe.2", "Halb- & Schnürschuhe"),
                CategoryNode("familie-kind.baby-schuhe.3", "Hausschuhe"),
                CategoryNode("familie-kind.baby-schuhe.4", "Sandalen"),
                CategoryNode("familie-kind.baby-schuhe.5", "Outdoor & Wanderschuhe"),
                CategoryNode("familie-kind.baby-schuhe.6", "Sneaker & Sportschuhe"),
                CategoryNode("familie-kind.baby-schuhe.7", "Stiefel & Stiefeletten"),
                CategoryNode("familie-kind.baby-schuhe.8", "Badeschuhe"),
                CategoryNode("familie-kind.baby-schuhe.9", "Weitere Schuhe"),
            )),
            CategoryNode("familie-kind.babyausstattung", "Babyausstattung"),
            CategoryNode("familie-kind.kindersitze", "Babyschalen & Kindersitze"),
            CategoryNode("familie-kind.babysitter", "Babysitter & Kinderbetreuung"),
            CategoryNode("familie-kind.kinderwagen", "Kinderwagen & Buggys"),
            CategoryNode("familie-kind.kindermoebel", "Kinderzimmermöbel", children = listOf(
                CategoryNode("familie-kind.kindermoebel.1", "Betten & Wiegen"),
                CategoryNode("familie-kind.kindermoebel.2", "Hochstühle & Laufställe"),
                CategoryNode("familie-kind.kindermoebel.3", "Schränke & Kommoden"),
                CategoryNode("familie-kind.kindermoebel.4", "Wickeltische & Zubehör"),
                CategoryNode("familie-kind.kindermoebel.5", "Wippen & Schaukeln"),
                CategoryNode("familie-kind.kindermoebel.6", "Weitere Kinderzimmermöbel"),
            )),
            CategoryNode("familie-kind.spielzeug", "Spielzeug", children = listOf(
                CategoryNode("familie-kind.spielzeug.1", "Action- & Spielfiguren"),
                CategoryNode("familie-kind.spielzeug.2", "Babyspielzeug"),
                CategoryNode("familie-kind.spielzeug.3", "Barbie & Co"),
                CategoryNode("familie-kind.spielzeug.4", "Dreirad & Co"),
                CategoryNode("familie-kind.spielzeug.5", "Gesellschaftsspiele"),
                CategoryNode("familie-kind.spielzeug.6", "Holzspielzeug"),
                CategoryNode("familie-kind.spielzeug.7", "LEGO & Duplo"),
                CategoryNode("familie-kind.spielzeug.8", "Lernspielzeug"),
                CategoryNode("familie-kind.spielzeug.9", "Playmobil"),
                CategoryNode("familie-kind.spielzeug.10", "Puppen"),
                CategoryNode("familie-kind.spielzeug.11", "Spielzeugautos"),
                CategoryNode("familie-kind.spielzeug.12", "Spielzeug für draußen"),
                CategoryNode("familie-kind.spielzeug.13", "Stofftiere"),
                CategoryNode("familie-kind.spielzeug.14", "Weiteres Spielzeug"),
            )),
            CategoryNode("familie-kind.fam-sonstiges", "Sonstiges"),
        )),
        CategoryNode("freizeit", "Freizeit & Nachbarschaft", "figure.run", listOf(
            CategoryNode("freizeit.esoterik", "Esoterik & Spirituelles"),
            CategoryNode("freizeit.essen-trinken", "Essen & Trinken"),
            CategoryNode("freizeit.freizeitaktivitaeten", "Freizeitaktivitäten"),
            CategoryNode("freizeit.handarbeit", "Handarbeit, Basteln & Kunsthandwerk"),
            CategoryNode("freizeit.kuenstler", "Künstler & Musiker"),
            CategoryNode("freizeit.kunst", "Kunst"),
            CategoryNode("freizeit.modellbau", "Modellbau"),
            CategoryNode("freizeit.reise-event", "Reise & Eventservices"),
            CategoryNode("freizeit.sammeln", "Sammeln", children = listOf(
                CategoryNode("freizeit.sammeln.1", "Ansichts- & Postkarten"),
                CategoryNode("freizeit.sammeln.2", "Autogramme"),
                CategoryNode("freizeit.sammeln.3", "Bierkrüge & -gläser"),
                CategoryNode("freizeit.sammeln.4", "Briefmarken"),
                CategoryNode("freizeit.sammeln.5", "Comics"),
                CategoryNode("freizeit.sammeln.6", "Flaggen"),
                CategoryNode("freizeit.sammeln.7", "Münzen"),
                CategoryNode("freizeit.sammeln.8", "Porzellan"),
                CategoryNode("freizeit.sammeln.9", "Puppen & Puppenzubehör"),
                CategoryNode("freizeit.sammeln.10", "Sammelbilder & Sticker"),
                CategoryNode("freizeit.sammeln.11", "Sammelkartenspiele"),
                CategoryNode("freizeit.sammeln.12", "Überraschungseier"),
                CategoryNode("freizeit.sammeln.13", "Werbeartikel"),
                CategoryNode("freizeit.sammeln.14", "Weiteres Sammeln"),
            )),
            CategoryNode("freizeit.sport-camping", "Sport & Camping", children = listOf(
                CategoryNode("freizeit.sport-camping.1", "Ballsport"),
                CategoryNode("freizeit.sport-camping.2", "Camping & Outdoor"),
                CategoryNode("freizeit.sport-camping.3", "Fitness"),
                CategoryNode("freizeit.sport-camping.4", "Radsport"),
                CategoryNode("freizeit.sport-camping.5", "Tanzen & Laufen"),
                CategoryNode("freizeit.sport-camping.6", "Wassersport"),
                CategoryNode("freizeit.sport-camping.7", "Wintersport"),
                CategoryNode("freizeit.sport-camping.8", "Weiteres Sport & Camping"),
            )),
            CategoryNode("freizeit.troedel", "Trödel kistenweise"),
            CategoryNode("freizeit.verloren", "Verloren & Gefunden"),
            CategoryNode("freizeit.freizeit-sonstiges", "Sonstiges"),
        )),
        CategoryNode("haustiere", "Haustiere", "pawprint.fill", listOf(
            CategoryNode("haustiere.fische", "Fische", children = listOf(
                CategoryNode("haustiere.fische.1", "Aquariumfische"),
                CategoryNode("haustiere.fische.2", "Barsche"),
                CategoryNode("haustiere.fische.3", "Diskusfische"),
                CategoryNode("haustiere.fische.4", "Garnelen & Krebse"),
                CategoryNode("haustiere.fische.5", "Koi"),
                CategoryNode("haustiere.fische.6", "Schnecken"),
                CategoryNode("haustiere.fische.7", "Wasserpflanzen"),
                CategoryNode("haustiere.fische.8", "Welse"),
                CategoryNode("haustiere.fische.9", "Weitere Fische"),
            )),
            CategoryNode("haustiere.hunde", "Hunde", children = listOf(
                CategoryNode("haustiere.hunde.1", "Mischlinge"),
                CategoryNode("haustiere.hunde.2", "Beagle"),
                CategoryNode("haustiere.hunde.3", "Bernhardiner"),
                CategoryNode("haustiere.hunde.4", "Border Collie"),
                CategoryNode("haustiere.hunde.5", "Boxer"),
                CategoryNode("haustiere.hunde.6", "Cocker Spaniel"),
                CategoryNode("haustiere.hunde.7", "Collie"),
                CategoryNode("haustiere.hunde.8", "Dackel"),
                CategoryNode("haustiere.hunde.9", "Dalmatiner"),
                CategoryNode("haustiere.hunde.10", "Dobermann"),
                CategoryNode("haustiere.hunde.11", "Dogge"),
                CategoryNode("haustiere.hunde.12", "Golden Retriever"),
                CategoryNode("haustiere.hunde.13", "Husky"),
                CategoryNode("haustiere.hunde.14", "Jack Russell Terrier"),
                CategoryNode("haustiere.hunde.15", "Labrador"),
                CategoryNode("haustiere.hunde.16", "Malteser"),
                CategoryNode("haustiere.hunde.17", "Pudel"),
                CategoryNode("haustiere.hunde.18", "Schäferhunde"),
                CategoryNode("haustiere.hunde.19", "Spitz"),
                CategoryNode("haustiere.hunde.20", "Terrier"),
                CategoryNode("haustiere.hunde.21", "Weitere Hunde"),
            )),
            CategoryNode("haustiere.katzen", "Katzen", children = listOf(
                CategoryNode("haustiere.katzen.1", "Britisch Kurzhaar"),
                CategoryNode("haustiere.katzen.2", "Hauskatze"),
                CategoryNode("haustiere.katzen.3", "Maine Coon"),
                CategoryNode("haustiere.katzen.4", "Perser"),
                CategoryNode("haustiere.katzen.5", "Siam"),
                CategoryNode("haustiere.katzen.6", "Weitere Katzen"),
            )),
            CategoryNode("haustiere.kleintiere", "Kleintiere", children = listOf(
                CategoryNode("haustiere.kleintiere.1", "Hamster"),
                CategoryNode("haustiere.kleintiere.2", "Hasen & Kaninchen"),
                CategoryNode("haustiere.kleintiere.3", "Mäuse & Ratten"),
                CategoryNode("haustiere.kleintiere.4", "Meerschweinchen"),
                CategoryNode("haustiere.kleintiere.5", "Weitere Kleintiere"),
            )),
            CategoryNode("haustiere.pferde", "Pferde", children = listOf(
                CategoryNode("haustiere.pferde.1", "Großpferde"),
                CategoryNode("haustiere.pferde.2", "Kleinpferde & Ponys"),
            )),
            CategoryNode("haustiere.reptilien", "Reptilien", children = listOf(
                CategoryNode("haustiere.reptilien.1", "Schlangen"),
                CategoryNode("haustiere.reptilien.2", "Echsen"),
                CategoryNode("haustiere.reptilien.3", "Spinnen"),
                CategoryNode("haustiere.reptilien.4", "Weitere Reptilien"),
            )),
            CategoryNode("haustiere.tierbetreuung", "Tierbetreuung & Training"),
            CategoryNode("haustiere.vermisste-tiere", "Vermisste Tiere", children = listOf(
                CategoryNode("haustiere.vermisste-tiere.1", "Entlaufen"),
                CategoryNode("haustiere.vermisste-tiere.2", "Gefunden"),
            )),
            CategoryNode("haustiere.voegel", "Vögel"),
            CategoryNode("haustiere.tier-zubehoer", "Zubehör Haustiere", children = listOf(
                CategoryNode("haustiere.tier-zubehoer.1", "Fische"),
                CategoryNode("haustiere.tier-zubehoer.2", "Hunde"),
                CategoryNode("haustiere.tier-zubehoer.3", "Katzen"),
                CategoryNode("haustiere.tier-zubehoer.4", "Kleintiere"),
                CategoryNode("haustiere.tier-zubehoer.5", "Pferde"),
                CategoryNode("haustiere.tier-zubehoer.6", "Reptilien"),
                CategoryNode("haustiere.tier-zubehoer.7", "Vögel"),
                CategoryNode("haustiere.tier-zubehoer.8", "Weiteres Zubehör Haustiere"),
            )),
            CategoryNode("haustiere.tiere-sonstiges", "Sonstige"),
        )),
        CategoryNode("immobilien", "Immobilien", "house.fill", listOf(
            CategoryNode("immobilien.wg", "Auf Zeit / WG"),
            CategoryNode("immobilien.ferien", "Ferienwohnung & Ferienhaus", children = listOf(
                CategoryNode("immobilien.ferien.1", "Kaufen"),
                CategoryNode("immobilien.ferien.2", "Mieten"),
            )),
            CategoryNode("immobilien.garage", "Garage & Lagerraum", children = listOf(
                CategoryNode("immobilien.garage.1", "Kaufen"),
                CategoryNode("immobilien.garage.2", "Mieten"),
            )),
            CategoryNode("immobilien.gewerbe", "Gewerbeimmobilien", children = listOf(
                CategoryNode("immobilien.gewerbe.1", "Kaufen"),
                CategoryNode("immobilien.gewerbe.2", "Mieten"),
            )),
            CategoryNode("immobilien.grundstuecke", "Grundstücke & Garten"),
            CategoryNode("immobilien.haus-kaufen", "Haus kaufen"),
            CategoryNode("immobilien.haus-mieten", "Haus mieten"),
            CategoryNode("immobilien.umzug", "Umzug & Transport"),
            CategoryNode("immobilien.wohnung-kaufen", "Wohnung kaufen"),
            CategoryNode("immobilien.wohnung-mieten", "Wohnung mieten"),
            CategoryNode("immobilien.immo-sonstiges", "Sonstiges"),
        )),
        CategoryNode("jobs", "Jobs", "briefcase.fill", listOf(
            CategoryNode("jobs.ausbildung", "Ausbildung"),
            CategoryNode("jobs.bau-handwerk", "Bau, Handwerk & Produktion", children = listOf(
                CategoryNode("jobs.bau-handwerk.1", "Bauhelfer"),
                CategoryNode("jobs.bau-handwerk.2", "Dachdecker"),
                CategoryNode("jobs.bau-handwerk.3", "Elektriker"),
                CategoryNode("jobs.bau-handwerk.4", "Fliesenleger"),
                CategoryNode("jobs.bau-handwerk.5", "Maler"),
                CategoryNode("jobs.bau-handwerk.6", "Maurer"),
                CategoryNode("jobs.bau-handwerk.7", "Produktionshelfer"),
                CategoryNode("jobs.bau-handwerk.8", "Schlosser"),
                CategoryNode("jobs.bau-handwerk.9", "Tischler"),
                CategoryNode("jobs.bau-handwerk.10", "Weitere Berufe"),
            )),
            CategoryNode("jobs.buero", "Büroarbeit & Verwaltung", children = listOf(
                CategoryNode("jobs.buero.1", "Buchhalter"),
                CategoryNode("jobs.buero.2", "Bürokauffrau/-mann"),
                CategoryNode("jobs.buero.3", "Sachbearbeiter/-in"),
                CategoryNode("jobs.buero.4", "Sekretärin"),
                CategoryNode("jobs.buero.5", "Weitere Berufe"),
            )),
            CategoryNode("jobs.gastro", "Gastronomie & Tourismus", children = listOf(
                CategoryNode("jobs.gastro.1", "Barkeeper"),
                CategoryNode("jobs.gastro.2", "Hotelfachfrau/-mann"),
                CategoryNode("jobs.gastro.3", "Kellner/-in"),
                CategoryNode("jobs.gastro.4", "Koch/Köchin"),
                CategoryNode("jobs.gastro.5", "Küchenhilfe"),
                CategoryNode("jobs.gastro.6", "Servicekraft"),
                CategoryNode("jobs.gastro.7", "Zimmermädchen"),
                CategoryNode("jobs.gastro.8", "Weitere Berufe"),
            )),
            CategoryNode("jobs.mini-jobs", "Heimarbeit, Mini- & Nebenjobs"),
            CategoryNode("jobs.callcenter", "Kundenservice & Callcenter"),
            CategoryNode("jobs.praktika", "Praktika"),
            CategoryNode("jobs.pflege", "Sozialer Sektor & Pflege", children = listOf(
                CategoryNode("jobs.pflege.1", "Altenpfleger/-in"),
                CategoryNode("jobs.pflege.2", "Arzthelferin"),
                CategoryNode("jobs.pflege.3", "Erzieher/-in"),
                CategoryNode("jobs.pflege.4", "Krankenschwester/Krankenpfleger"),
                CategoryNode("jobs.pflege.5", "Physiotherapeut/-in"),
                CategoryNode("jobs.pflege.6", "Weitere Berufe"),
            )),
            CategoryNode("jobs.logistik", "Transport, Logistik & Verkehr", children = listOf(
                CategoryNode("jobs.logistik.1", "Kraftfahrer"),
                CategoryNode("jobs.logistik.2", "Kurierfahrer"),
                CategoryNode("jobs.logistik.3", "Lagerhelfer"),
                CategoryNode("jobs.logistik.4", "Staplerfahrer"),
                CategoryNode("jobs.logistik.5", "Weitere Berufe"),
            )),
            CategoryNode("jobs.vertrieb", "Vertrieb, Einkauf & Verkauf", children = listOf(
                CategoryNode("jobs.vertrieb.1", "Buchhalter/-in"),
                CategoryNode("jobs.vertrieb.2", "Immobilienmakler"),
                CategoryNode("jobs.vertrieb.3", "Kaufmann/-frau"),
                CategoryNode("jobs.vertrieb.4", "Verkäufer/-in"),
                CategoryNode("jobs.vertrieb.5", "Weitere Berufe"),
            )),
            CategoryNode("jobs.jobs-sonstige", "Sonstige Berufe", children = listOf(
                CategoryNode("jobs.jobs-sonstige.1", "Designer/Grafiker"),
                CategoryNode("jobs.jobs-sonstige.2", "Friseur/-in"),
                CategoryNode("jobs.jobs-sonstige.3", "Haushaltshilfe"),
                CategoryNode("jobs.jobs-sonstige.4", "Hausmeister"),
                CategoryNode("jobs.jobs-sonstige.5", "Reinigungskraft"),
                CategoryNode("jobs.jobs-sonstige.6", "Weitere Berufe"),
            )),
        )),
        CategoryNode("musik-film-buecher", "Musik, Film & Bücher", "book.fill", listOf(
            CategoryNode("musik-film-buecher.buecher", "Bücher & Zeitschriften", children = listOf(
                CategoryNode("musik-film-buecher.buecher.1", "Antiquarische Bücher"),
                CategoryNode("musik-film-buecher.buecher.2", "Kinderbücher"),
                CategoryNode("musik-film-buecher.buecher.3", "Krimis & Thriller"),
                CategoryNode("musik-film-buecher.buecher.4", "Kunst & Kultur"),
                CategoryNode("musik-film-buecher.buecher.5", "Sachbücher"),
                CategoryNode("musik-film-buecher.buecher.6", "Science Fiction"),
                CategoryNode("musik-film-buecher.buecher.7", "Unterhaltungsliteratur"),
                CategoryNode("musik-film-buecher.buecher.8", "Zeitgenössische Literatur & Klassiker"),
                CategoryNode("musik-film-buecher.buecher.9", "Zeitschriften"),
                CategoryNode("musik-film-buecher.buecher.10", "Weitere Bücher & Zeitschriften"),
            )),
            CategoryNode("musik-film-buecher.buero-schreibwaren", "Büro & Schreibwaren"),
            CategoryNode("musik-film-buecher.comics", "Comics"),
            CategoryNode("musik-film-buecher.fachbuecher", "Fachbücher, Schule & Studium"),
            CategoryNode("musik-film-buecher.film-dvd", "Film & DVD"),
            CategoryNode("musik-film-buecher.musik-cds", "Musik & CDs"),
            CategoryNode("musik-film-buecher.instrumente", "Musikinstrumente"),
            CategoryNode("musik-film-buecher.mfb-sonstiges", "Sonstiges"),
        )),
        CategoryNode("tickets", "Eintrittskarten & Tickets", "ticket.fill", listOf(
            CategoryNode("tickets.comedy", "Comedy & Kabarett"),
            CategoryNode("tickets.tickets-kinder", "Kinder"),
            CategoryNode("tickets.klassik", "Klassik & Kultur"),
            CategoryNode("tickets.konzerte", "Konzerte"),
            CategoryNode("tickets.tickets-sport", "Sport"),
            CategoryNode("tickets.bahn", "Bahn & ÖPNV"),
            CategoryNode("tickets.gutscheine", "Gutscheine"),
            CategoryNode("tickets.tickets-sonstige", "Sonstige"),
        )),
        CategoryNode("unterricht", "Unterricht & Kurse", "graduationcap.fill", listOf(
            CategoryNode("unterricht.beauty-kurse", "Beauty & Gesundheit"),
            CategoryNode("unterricht.computerkurse", "Computerkurse"),
            CategoryNode("unterricht.esoterik-kurse", "Esoterik & Spirituelles"),
            CategoryNode("unterricht.kochen", "Kochen & Backen"),
            CategoryNode("unterricht.kunst-gestaltung", "Kunst & Gestaltung"),
            CategoryNode("unterricht.musik-gesang", "Musik & Gesang"),
            CategoryNode("unterricht.nachhilfe", "Nachhilfe"),
            CategoryNode("unterricht.sportkurse", "Sportkurse"),
            CategoryNode("unterricht.sprachkurse", "Sprachkurse"),
            CategoryNode("unterricht.tanzkurse", "Tanzkurse"),
            CategoryNode("unterricht.weiterbildung", "Weiterbildung"),
            CategoryNode("unterricht.unterricht-sonstige", "Sonstige"),
        )),
        CategoryNode("verschenken", "Zu verschenken & Tauschen", "gift.fill", listOf(
            CategoryNode("verschenken.tauschen", "Tauschen"),
            CategoryNode("verschenken.verleihen", "Verleihen"),
            CategoryNode("verschenken.zu-verschenken", "Zu verschenken"),
        )),
        CategoryNode("dienstleistungen", "Dienstleistungen", "wrench.and.screwdriver.fill", listOf(
            CategoryNode("dienstleistungen.dienst-altenpflege", "Altenpflege"),
            CategoryNode("dienstleistungen.dienst-auto", "Auto, Rad & Boot"),
            CategoryNode("dienstleistungen.dienst-babysitter", "Babysitter & Kinderbetreuung"),
            CategoryNode("dienstleistungen.dienst-hg", "Haus & Garten", children = listOf(
                CategoryNode("dienstleistungen.dienst-hg.1", "Bau & Handwerk"),
                CategoryNode("dienstleistungen.dienst-hg.2", "Garten- & Landschaftsbau"),
                CategoryNode("dienstleistungen.dienst-hg.3", "Haushaltshilfe"),
                CategoryNode("dienstleistungen.dienst-hg.4", "Reinigungsservice"),
                CategoryNode("dienstleistungen.dienst-hg.5", "Reparaturen"),
                CategoryNode("dienstleistungen.dienst-hg.6", "Wohnungsauflösungen"),
                CategoryNode("dienstleistungen.dienst-hg.7", "Weitere Dienstleistungen Haus & Garten"),
            )),
            CategoryNode("dienstleistungen.dienst-kuenstler", "Künstler & Musiker"),
            CategoryNode("dienstleistungen.dienst-elektronik", "Multimedia & Elektronik"),
            CategoryNode("dienstleistungen.dienst-reise", "Reise & Event"),
            CategoryNode("dienstleistungen.dienst-tiere", "Tierbetreuung & Training"),
            CategoryNode("dienstleistungen.dienst-umzug", "Umzug & Transport"),
            CategoryNode("dienstleistungen.dienst-sonstige", "Sonstige"),
        )),
    )

    /**
     * Returns the node with exactly this id, or null when no node matches, including for an empty
     * id, since every id in `roots` is non-empty. The search goes depth-first through `find`, so a
     * root or second-level id is found after visiting fewer nodes than a deep leaf late in the
     * list. Matching is case-sensitive and exact: "Elektronik" or "elektronik." give null, while
     * "elektronik" returns the root node. Callers that need the ancestors as well should call
     * `path` instead, because the returned node carries only its own children and no link back to
     * its parent.
     */
    fun node(id: String): CategoryNode? = find(id, roots)

    /**
     * Returns the chain from a root down to the node with id `to`, root first and target last, or
     * an empty list when the id is not in the catalog. Example: `path("haustiere.hunde.3")` gives
     * three nodes, namely "haustiere", "haustiere.hunde" and "haustiere.hunde.3". A root id such
     * as "jobs" gives a one-element list. An empty list is the only signal for an unknown id,
     * which is why `displayPath` tests for it.
     */
    fun path(to: String): List<CategoryNode> {
        // A new list on each call, so callers own the result and calls share nothing. `buildPath`
        // fills it by appending and removing entries as it backtracks, and it must start empty,
        // because `buildPath` never clears it and any earlier entries would remain in front of the
        // chain it finds.
        val result = mutableListOf<CategoryNode>()
        // The Boolean result is ignored here. After a miss, `buildPath` has removed every node it
        // added, so the list is already empty, and the emptiness of the list carries the same
        // information as a false return.
        buildPath(to, roots, result)
        // On success the list holds exactly the ancestors in order plus the target; `buildPath`
        // returned at the first match without removing anything.
        return result
    }

    /**
     * Returns the id `of` together with the ids of every node below it, at any depth. For a leaf
     * the set holds only that one id, and for an unknown id it is empty. Example:
     * "immobilien.ferien" yields {"immobilien.ferien", "immobilien.ferien.1",
     * "immobilien.ferien.2"}. A root such as "tickets", whose eight children have no children of
     * their own, yields nine ids. Matching branches with the same display names stay apart:
     * "haus-garten.dienstleistungen-hg" and "dienstleistungen.dienst-hg" hold the same child names
     * under different ids, and neither result contains the other's ids.
     */
    fun descendantIds(of: String): Set<String> {
        // An unknown or empty id returns an empty set right away, before any set is created. A
        // caller therefore cannot tell "no such category" from "nothing to collect" except by
        // checking `node` separately. A category that exists always yields at least its own id.
        val root = node(of) ?: return emptySet()
        // The starting id goes in first because `collect` adds only children and never the node it
        // is given. Kotlin's `mutableSetOf` keeps insertion order, so iterating the result gives
        // the starting id first, then the descendants in depth-first order.
        val ids = mutableSetOf(root.id)
        // `collect` writes into `ids` directly instead of returning partial sets, so the whole
        // subtree fills one set without building intermediate collections.
        collect(root, ids)
        // The returned set is the same mutable instance that was filled, typed as a read-only
        // `Set`; each call creates a new one, so changing it affects no other call and leaves the
        // catalog itself untouched.
        return ids
    }

    /**
     * Builds a single display text for a category id by joining the names of all nodes from the
     * root down to the target with " / ". Example: "elektronik.konsolen.2" has a three-node path,
     * so the result has the form "A / B / C", with each part being whatever CategoryL10n.nodeName
     * returns for that node. A root id gives one name and no separator. Both an empty id and an id
     * not in the catalog fall back to the localized text under the key "category.none", so callers
     * always get a string and never an exception or null.
     */
    fun displayPath(forId: String): String {
        // Returns early for the empty id. `path("")` would also come back empty, since no node has
        // an empty id, so this line only saves a full walk over the tree; the text returned is the
        // same as in the fallback branch below.
        if (forId.isEmpty()) return LocalizationStore.t("category.none")
        // Names come from CategoryL10n for each node and not from the German names stored in the
        // catalog. The order of `path` is kept, so the root name comes first and the target's name
        // last.
        val names = path(forId).map { CategoryL10n.nodeName(it) }
        // An empty list here means the id was not found, and it gets the same "category.none" text
        // as an empty id. Any other list is joined with a space, slash and space between the
        // names, with nothing added before the first name or after the last.
        return if (names.isEmpty()) LocalizationStore.t("category.none") else names.joinToString(" / ")
    }

    /**
     * Depth-first pre-order search: a node is compared before its children, and a whole branch is
     * searched before its next sibling. If an id ever appeared twice, the first occurrence in that
     * order would be returned. The recursion goes at most as deep as the tree, which is three
     * levels here. It returns null for an empty `nodes` list, which is how every leaf ends its
     * branch, since leaves are built without children.
     */
    private fun find(id: String, nodes: List<CategoryNode>): CategoryNode? {
        // Walks siblings in list order; this order decides which of two equal ids would win and
        // how many nodes a search visits before a hit.
        for (node in nodes) {
            // Exact string comparison on the id; names and any other node fields play no part in
            // matching.
            if (node.id == id) return node
            // Searches the whole subtree of this node before moving on to its next sibling. The
            // `return` inside `let` leaves `find` itself, not only the lambda, so the first match
            // is passed straight up through every level of recursion. A null result from the
            // subtree simply lets the loop continue with the next sibling.
            find(id, node.children)?.let { return it }
        }
        // Reached only when neither any node in `nodes` nor anything below them has the id; for
        // the top-level call this means the id is not in the catalog at all.
        return null
    }

    /**
     * Backtracking search that keeps `path` equal to the chain from the top-level call's first
     * level down to the node currently being examined. Returns true as soon as the target is
     * found, leaving the full chain in `path`. Returns false when the target lies nowhere in
     * `nodes` or below them, and in that case leaves `path` exactly as it was on entry. This holds
     * at every level of recursion, and callers rely on it.
     */
    private fun buildPath(id: String, nodes: List<CategoryNode>, path: MutableList<CategoryNode>): Boolean {
        // Siblings are tried in list order, and each one gets its own add-and-remove step, so the
        // list grows and shrinks by one entry per node visited.
        for (node in nodes) {
            // The node is appended before it is compared, so when it turns out to be the target,
            // the target itself ends the chain. Without this order the result would hold only the
            // ancestors and a root id would yield an empty list.
            path.add(node)
            // Returns with `path` still holding this node at its end. Nothing is removed on the
            // way back up, because each enclosing level also returns true without touching the
            // list.
            if (node.id == id) return true
            // Descends into the children while this node stays in `path` as their ancestor. Trace
            // for "immobilien.garage.1": the list grows to [immobilien], then [immobilien,
            // immobilien.wg], which is removed again since that node has no children, then
            // [immobilien, immobilien.ferien] with its two children tried and removed, and finally
            // [immobilien, immobilien.garage, immobilien.garage.1], where the match returns true
            // through every level.
            if (buildPath(id, node.children, path)) return true
            // Ziel nicht unter diesem Knoten: wieder aus dem Pfad entfernen
            path.removeAt(path.lastIndex)
        }
        // At this point every node added in this call has been removed again, so the caller's list
        // is back to its state on entry. At the top level that means an empty list for an unknown
        // id.
        return false
    }

    /**
     * Adds the ids of all nodes below `node` into `ids`, in pre-order, recursing once per level.
     * The node's own id is deliberately not added; `descendantIds` puts it in before calling. For
     * a leaf the loop body never runs and `ids` is left unchanged.
     */
    private fun collect(node: CategoryNode, ids: MutableSet<String>) {
        // Only the direct children are iterated here; deeper levels are reached through the
        // recursive call below.
        for (child in node.children) {
            // Adding to a set makes a repeated id harmless: it would appear once in the result
            // instead of twice.
            ids.add(child.id)
            // Recursing right after each add keeps the depth-first order, so a child's own
            // descendants follow it directly in the set's iteration order, before the next child's
            // id.
            collect(child, ids)
        }
    }
}
